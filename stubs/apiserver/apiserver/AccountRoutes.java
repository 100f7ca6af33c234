/*
 * Stand-in for the app's API server (see ApiServer), account part, and for the SMS gateway:
 * confirmation codes, register, password recovery, login and OAuth bind tokens, user/me,
 * avatars, user/{id}, device unbind and the region list.
 */
package apiserver;

import static apiserver.ApiServer.blank;
import static apiserver.ApiServer.obj;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;
import apiserver.ApiServer.Res;
import apiserver.Model.User;

final class AccountRoutes {
    private static final String[][] REGIONS = {{"+86", "China"}, {"+852", "Hong Kong"}, {"+853", "Macao"},
            {"+886", "Taiwan"}, {"+1", "United States"}, {"+44", "United Kingdom"}, {"+81", "Japan"}};

    private AccountRoutes() {
    }

    /** Password recovery codes go to known numbers; every other purpose needs a new number. */
    private static boolean isRecovery(String purpose) {
        return purpose != null && (purpose.contains("password") || purpose.contains("recover") || purpose.contains("reset"));
    }

    /** The code last texted to the mobile, for the same purpose when one is given. */
    private static void checkCode(ApiServer s, String mobile, String code, String purpose) {
        String[] sent = s.smsCodes.get(mobile);
        if (sent == null || !sent[0].equals(code) || purpose != null && !purpose.equals(sent[1])) {
            throw new Fail(400, "invalid_confirmation", "wrong confirmation code");
        }
    }

    private static Res token(ApiServer s, User u) {
        return Res.json(obj("access_token", s.tokenFor(u.id), "token_type", "Bearer", "expires_in", "2592000",
                "resource_owner", u.id));
    }

    static void register(ApiServer s) {
        s.on("POST", "user/confirmation", false, r -> {
            String mobile = r.json().getString("mobile"), purpose = r.json().getString("purpose");
            if (mobile == null || !mobile.matches("\\+?\\d{6,16}")) {
                return Res.error(400, "invalid_phone", "invalid mobile number");
            }
            boolean known = s.userByMobile(mobile) != null;
            if (isRecovery(purpose) && !known) {
                return Res.error(404, "not_found", "no account with this number");
            }
            if (!isRecovery(purpose) && known) {
                return Res.error(409, "mobile_exists", "number already registered");
            }
            s.smsCodes.put(mobile, new String[] {String.format("%06d", s.random.nextInt(1000000)), purpose});
            return Res.json(obj("mobile", mobile, "purpose", purpose));
        });
        s.on("GET", "user/confirmation/*", false, r -> {
            checkCode(s, r.arg("mobile"), r.seg(2), r.arg("purpose"));
            return Res.json(obj("mobile", r.arg("mobile"), "confirmation", r.seg(2)));
        });
        // Without a session this registers; signed in, it binds the number to the account.
        s.on("POST", "user", false, r -> {
            JSONObject b = r.json();
            String mobile = b.getString("mobile"), password = b.getString("password");
            checkCode(s, mobile, b.getString("confirmation"), null);
            User other = s.userByMobile(mobile), u = r.user;
            if (other != null && other != u) {
                return Res.error(409, "mobile_exists", "number already registered");
            }
            if (u == null) {
                if (blank(password)) {
                    return Res.error(400, "bad_request", "password missing");
                }
                u = s.newUser(blank(b.getString("name")) ? mobile : b.getString("name"));
            }
            u.mobile = mobile;
            if (!blank(password)) {
                u.password = password;
            }
            s.smsCodes.remove(mobile);
            return Res.json(s.meJson(u));
        });
        s.on("POST", "user/password", false, r -> {
            JSONObject b = r.json();
            User u = s.userByMobile(b.getString("mobile"));
            if (u == null) {
                return Res.error(404, "not_found", "no account with this number");
            }
            checkCode(s, u.mobile, b.getString("confirmation"), null);
            if (blank(b.getString("password"))) {
                return Res.error(400, "bad_request", "password missing");
            }
            u.password = b.getString("password");
            s.smsCodes.remove(u.mobile);
            return Res.json(s.meJson(u));
        });
        s.on("POST", "user/oauth2/access_token", false, r -> {
            User u = s.userByMobile(r.json().getString("mobile"));
            if (u == null || u.password == null || !u.password.equals(r.json().getString("password"))) {
                return Res.error(401, "invalid_password", "wrong mobile or password");
            }
            return token(s, u);
        });
        // Signs in with another provider's account, making a user for it the first time.
        s.on("POST", "user/oauth2/bind", false, r -> {
            JSONObject b = r.json();
            String id = blank(b.getString("union_id")) ? b.getString("unique_id") : b.getString("union_id");
            if (blank(b.getString("provider")) || blank(b.getString("token")) || blank(id)) {
                return Res.error(400, "bad_request", "provider, token and unique_id are needed");
            }
            String key = b.getString("provider") + ":" + id;
            User u = s.users.values().stream().filter(x -> key.equals(x.oauthKey)).findFirst().orElse(null);
            if (u == null) {
                u = s.newUser(b.getString("provider") + " " + id);
                u.oauthKey = key;
            }
            return token(s, u);
        });
        s.on("GET", "user/me", true, r -> Res.json(s.meJson(r.user)));
        s.on("PUT", "user/me", true, r -> {
            JSONObject b = r.json();
            if (b.containsKey("name")) {
                if (blank(b.getString("name"))) {
                    return Res.error(400, "bad_request", "empty name");
                }
                r.user.name = b.getString("name");
            }
            if (b.containsKey("open_album")) {
                r.user.openAlbum = b.getBooleanValue("open_album");
            }
            if (b.containsKey("new_password")) {
                if (r.user.password != null && !r.user.password.equals(b.getString("old_password"))) {
                    return Res.error(403, "invalid_password", "wrong password");
                }
                r.user.password = b.getString("new_password");
            }
            return Res.json(s.meJson(r.user));
        });
        s.on("PUT", "user/avatar", true, r -> {
            if (r.body.length == 0) {
                return Res.error(400, "bad_request", "no image");
            }
            r.user.avatar = r.body;
            r.user.avatarType = imageType(r.body);
            s.event("avatar_updated", r.user, null, null);
            return Res.json(s.meJson(r.user));
        });
        s.on("GET", "user/avatar/*", false, r -> {
            User u = s.users.get(r.seg(2));
            return u == null || u.avatar == null ? Res.error(404, "not_found", "no avatar")
                    : new Res(200, u.avatar, u.avatarType);
        });
        s.on("GET", "user/*", true, r -> {
            User u = s.users.get(r.seg(1));
            return u == null ? Res.error(404, "not_found", "no user " + r.seg(1)) : Res.json(s.contactUserJson(u));
        });
        s.on("POST", "user/dev/unbind", true, r -> {
            s.tokens.remove(r.token);
            return Res.ok();
        });
        s.on("GET", "region/list", false, r -> {
            List<JSONObject> regions = new ArrayList<>();
            for (String[] region : REGIONS) {
                regions.add(obj("code", region[0], "name", region[1]));
            }
            return Res.json(obj("regions", ApiServer.page(regions, r)));
        });
    }

    /** The MIME type of an uploaded picture, from its first bytes. */
    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }
}
