/*
 * Builds one HTTP call step by step and runs it through the default ICommunicator. The URL starts
 * as the host and grows with path segments and percent-encoded query arguments. Headers, JSON
 * params, a raw body and a content type are held in fields. executeSync creates the request for
 * the chosen method, attaches the body, sends it with the session, and parses a JSON string into
 * the requested type. execute does this on the subclass's pool, then posts the result to the main
 * handler and to RequestManager.
 */
package com.solrinia.core.http;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.helper.ServerThreadPool;
import com.solrinia.core.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

public abstract class RequestBase implements IRequest
{

    private HttpMethod mMethod;

    private Map<String, String> mHeaderMap;

    private StringBuilder mUrl;

    /**
     * True once the URL holds a '?', so later arguments are joined with '&'.
     */
    private boolean mIsContainQuestion;

    /**
     * Volatile so that abortRequest, called from another thread, sees the request that
     * executeFinal stored on the pool thread.
     */
    private volatile HttpRequestBase mHttpRequest;

    private String mHostUrl;

    private JSONObject mJSONParams;

    private JSONArray mJSONArrayParam;

    private Comparator<IRequest> mComparator;

    private String mBody;

    private String mContentType;
    /**
     * getJSONParamsStr and getRequestUrl compute their strings once and cache them here until
     * reset. Arguments or params added after the first call are not reflected, so finish building
     * before executing, comparing or printing the request.
     */
    private boolean mHasJSONParamsToStr;
    private String mJSONParamsStr;
    private String mRequestUrl;

    public RequestBase(String hostURL)
    {
        this(HttpMethod.GET, hostURL);
    }

    public RequestBase(HttpMethod method, String hostURL)
    {
        mMethod = method;
        setHostURL(hostURL);
    }

    @Override
    public RequestBase addUrlArgument(String urlArgument)
    {
        mUrl.append('/');
        mUrl.append(urlArgument);
        return this;
    }

    @Override
    public <T> RequestBase addArgument(String argName, final T argValue)
    {
        if (!isContainQuestion())
        {
            mUrl.append('?');
            mIsContainQuestion = true;
        }
        else
        {
            mUrl.append('&');
        }

        // The value's toString is percent-encoded, so reserved characters stay inside the value.
        mUrl.append(argName).append('=').append(Uri.encode(String.valueOf(argValue)));
        return this;
    }



    @Override
    public <T> RequestBase addJSONParam(String argName, T argValue)
    {
        if (mJSONParams == null)
        {
            mJSONParams = new JSONObject();
        }
        try
        {
            mJSONParams.put(argName, argValue);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return this;
    }

    public String getJSONParamsStr(){
        // Computed once: the JSON object wins over the JSON array, and with neither the cached
        // value is null. Example: addJSONParam("id",1) plus any array param still yields {"id":1}.
        if(!mHasJSONParamsToStr){
            mJSONParamsStr =
                    mJSONParams != null ? mJSONParams.toString()
                            : mJSONArrayParam != null ? mJSONArrayParam.toString() : null;
            mHasJSONParamsToStr=true;
            LogUtils.e("getJSONParamsStr",""+ mJSONParamsStr);
        }

        return mJSONParamsStr;
    }


    private String getRequestUrl(){
        if(mRequestUrl==null){
            mRequestUrl = mUrl != null ? mUrl.toString() : null;
        }

        return mRequestUrl;
    }


    @Override
    public <T> RequestBase addJSONArrayParam(T param)
    {
        if (mJSONArrayParam == null)
        {
            mJSONArrayParam = new JSONArray();
        }
        mJSONArrayParam.add(param);
        return this;
    }

    public RequestBase setHostURL(final String hostURL)
    {
        // Changing the host throws away every argument, header, body and JSON param, because reset
        // rebuilds the URL from the new host.
        this.mHostUrl = hostURL;
        reset();// 重新构造Url
        return this;
    }

    @Override
    public RequestBase setContentType(String contentType)
    {
        this.mContentType = contentType;
        return this;
    }

    public RequestBase setBody(String content)
    {
        mBody = content;
        return this;
    }

    @Override
    public RequestBase setCompator(Comparator<IRequest> comparator)
    {
        this.mComparator = comparator;
        return this;
    }

    @Override
    public <T> void execute(Type resultClass, Object tag, final RequestListener<T> listener)
    {
        execute(ICommunicator.STATUS_CODE_DEFAULT_SUCCESS, resultClass, tag, listener);
    }

    @Override
    public <T> void execute(final int[] statusCodes, final Type resultClass,
                            final Object tag, final RequestListener<T> listener)
    {
        // 已有相同请求在执行时不再重复提交
        if (checkExecuting(listener, tag))
        {
            // When RequestManager reports a matching request in progress, nothing is submitted
            // here.
            return;
        }
        // The network call runs on the subclass's pool; the result is posted to the main handler,
        // so the listener and RequestManager are called on that thread.
        getServerThreadPool().add(new Runnable()
        {
            @Override
            public void run()
            {
                final IntKeyEntry<T> entry = RequestBase.this.executeSync(statusCodes, resultClass);
                BaseInfoManager.getInstance().getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onResponse(entry.getKey(), entry.getValue(), tag);
                        }
                        // Runs after the caller's listener, so RequestManager is notified second
                        // with the same status and result.
                        onExecuteComplete(entry.getKey(), entry.getValue());
                    }
                });
            }
        });
    }

    protected boolean checkExecuting(RequestListener listener, Object tag)
    {
        return RequestManager.getInstance().checkSameExecutingRequest(this, listener, tag);
    }

    protected <T> void onExecuteComplete(int statusCode, T result)
    {
        RequestManager.getInstance().notifyWaitListener(this, statusCode, result);
    }

    @Override
    public <T> IntKeyEntry<T> executeSync(final Type resultClass)
    {
        return executeSync(ICommunicator.STATUS_CODE_DEFAULT_SUCCESS, resultClass);
    }

    @Override
    public <T> IntKeyEntry<T> executeSync(final int[] statusCodes, final Type resultClass)
    {
        IntKeyEntry<?> dataResult = executeFinal(statusCodes);
        // With no type or String the raw value is returned unchanged; otherwise the value is cast
        // to String and parsed. Example: status 200, body {"id":1}, type User gives key 200 and
        // the bean; an empty body or local error such as -2 keeps the key with a null value.
        if (resultClass != null && resultClass != String.class)
        {
            // 需要解析成Bean
            final String jsonStr = (String) dataResult.getValue();
            if (!TextUtils.isEmpty(jsonStr))
            {
                dataResult = new IntKeyEntry<T>(dataResult.getKey(), parseFromJson(jsonStr, resultClass));
            }
            else
            {
                dataResult = new IntKeyEntry<T>(dataResult.getKey(), null);
            }

        }

        return (IntKeyEntry<T>) dataResult;
    }

    protected IntKeyEntry<?> executeFinal(final int[] statusCodes)
    {
        HttpRequestBase request = createHttpReqeust();
        // Kept before it is sent, so that abortRequest can cancel it while it is in flight.
        mHttpRequest = request;
        // The communicator is always asked for the session, so a stored session is sent as
        // Authorization.
        fillHttpRequest(request);
        return getCommunicator().communicate(mHttpRequest, true, statusCodes,
                getInputStreamProcess());
    }

    protected ICommunicator getCommunicator()
    {
        return CommunicatorManager.getInstance().getDefaultCommuicator();
    }

    /**
     * Null makes CommunicatorBase read the body as a String; a subclass overriding this must keep
     * executeSync's String cast in mind.
     */
    protected IInputStreamProcess getInputStreamProcess()
    {
        return null;
    }

    protected <T> T parseFromJson(String json, Type type)
    {
        return DataParser.parser(json, type);
    }

    @Override
    public void abortRequest()
    {
        // Only the most recently created request can be aborted; before executeFinal or after
        // reset there is nothing to abort.
        if (mHttpRequest != null)
        {
            mHttpRequest.abort();
        }
    }

    public synchronized RequestBase addHeader(String headerName, String headerValue)
    {
        // Headers are keyed by name, so a repeated name replaces the earlier value; they are
        // copied into each request created later.
        if (mHeaderMap == null)
        {
            mHeaderMap = new HashMap<String, String>();
        }

        mHeaderMap.put(headerName, headerValue);

        return this;
    }

    public synchronized RequestBase setMethod(HttpMethod method)
    {
        this.mMethod = method;
        return this;
    }

    public synchronized void reset()
    {
        // Method, comparator and host are kept; everything built from arguments is dropped, caches
        // included.
        mUrl = new StringBuilder(mHostUrl);
        mIsContainQuestion = false;
        if (mHeaderMap != null)
        {
            mHeaderMap.clear();
        }
        mHttpRequest = null;
        mJSONParams = null;
        mJSONArrayParam = null;
        mBody = null;
        mContentType = null;
        mHasJSONParamsToStr=false;
        mJSONParamsStr=null;
        mRequestUrl=null;
    }

    private synchronized HttpRequestBase createHttpReqeust()
    {
        return  createHttpReqeust(getRequestUrl());
    }

    protected synchronized HttpRequestBase createHttpReqeust(final String requestUrl)
    {
        HttpRequestBase request = null;
        switch (mMethod)
        {
        case GET:
            request = new HttpGet(requestUrl);
            break;
        case POST:
            request = new HttpPost(requestUrl);
            break;
        case PUT:
            request = new HttpPut(requestUrl);
            break;
        case DELETE:
            request = new HttpEntityDelete(requestUrl);
            break;
        }
        if (mHeaderMap != null)
        {
            for (Map.Entry<String, String> entry : mHeaderMap.entrySet())
            {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        LogUtils.e("url", requestUrl);
        return request;
    }

    protected synchronized void fillHttpRequest(HttpRequestBase httpRequest)
    {
        // Only POST, PUT and DELETE requests can take a body; a GET sends none even when JSON or a
        // body was set.
        if (httpRequest instanceof HttpEntityEnclosingRequestBase)
        {
            String entityStr = null;
            String contentType = "text/plain";
            // JSON params win over the raw body and default to application/json; otherwise the
            // body defaults to text/plain.
            if ((entityStr = getJSONParamsStr()) != null)
            {
                // json优先
                contentType = "application/json";
            }
            else
            {
                // 其次body
                entityStr = mBody;
            }

            if (!TextUtils.isEmpty(entityStr))
            {

                ByteArrayEntity reqEntity;
                try
                {
                    // Bytes use the platform default charset, and a non-empty mContentType
                    // overrides either default type.
                    reqEntity = new ByteArrayEntity(entityStr.getBytes());
                    if (!TextUtils.isEmpty(mContentType))
                    {
                        contentType = mContentType;
                    }
                    reqEntity.setContentType(contentType);
                    ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(reqEntity);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof RequestBase)
        {
            RequestBase cast = (RequestBase) obj;
            // When a comparator is set it decides alone, with 0 meaning equal. Otherwise URL,
            // method, JSON string, content type and body must all match. Calling this caches URL
            // and JSON string on both requests.
            if (this.mComparator != null)
            {
                // 使用比较器比较
                return this.mComparator.compare(this, cast) == 0;
            }
            else if (TextUtils.equals(this.getRequestUrl(), cast.getRequestUrl())
                    && this.mMethod == cast.mMethod)
            {
                return TextUtils.equals(getJSONParamsStr(), cast.getJSONParamsStr())
                        && TextUtils.equals(this.mContentType, cast.mContentType)
                        && TextUtils.equals(this.mBody, cast.mBody);

            }
        }
        return false;
    }

    private boolean isContainQuestion()
    {
        if (!mIsContainQuestion)
        {
            // A '?' at index above 0 counts, whether from the host or earlier arguments; the check
            // is only repeated while the flag is false.
            mIsContainQuestion = mUrl.indexOf("?") > 0;
        }
        return mIsContainQuestion;
    }

    @Override
    public String toString()
    {
        return getRequestUrl();
    }

    protected abstract ServerThreadPool getServerThreadPool();
}
