/*
 * Arranges avatar tag views left to right in rows that wrap, with configurable spacing between
 * them. onMeasure and onLayout apply the same wrap rule, so the height that is measured matches
 * where children are actually placed. Child 0 is the owner tag, and children from index 1 hold
 * members. The tag methods reuse existing children where they can and inflate avatar_item views
 * when more are needed. Call setOwnerTag before setTags, because setTags does nothing while the
 * group has no children.
 */
package com.selbera.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbera.R;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.manager.ImageManager;

import java.util.List;

public class AvatarTagGroup extends ViewGroup {

    /**
     * Adds nothing to the base class, but generateLayoutParams returns it so that children
     * declared in XML get their width and height from their attributes.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * Defaults used when neither the XML attributes nor the style supply a value.
     */
    private final int default_border_color = Color.rgb(0x49, 0xc1, 0x20);
    private final int default_background_color = Color.WHITE;
    private final int default_pressed_background_color = Color.rgb(0xED,
            0xED, 0xED);
    /**
     * Assigned in the constructor rather than inline, because dp2px needs the view's resources.
     */
    private final float default_border_stroke_width;
    private final float default_horizontal_spacing;
    private final float default_vertical_spacing;
    private final float default_horizontal_padding;
    private final float default_vertical_padding;

    private int borderColor;
    private int backgroundColor;
    private int pressedBackgroundColor;
    private float borderStrokeWidth;
    /**
     * Stored as whole pixels: the float dimension is truncated, so 4dp at density 2.625 (10.5px)
     * becomes 10.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    private int horizontalPadding;
    private int verticalPadding;

    private OnTagClickListener mOnTagClickListener;

    public AvatarTagGroup(Context context) {
        this(context, null);
    }

    public AvatarTagGroup(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.tagGroupStyle);
    }

    /**
     * Each attribute resolves from attrs first, then the defStyle theme attribute, then
     * R.style.TagGroup, and finally the hardcoded default.
     */
    public AvatarTagGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        default_border_stroke_width = dp2px(0.5f);
        default_horizontal_spacing = dp2px(8);
        default_vertical_spacing = dp2px(4);
        default_horizontal_padding = dp2px(12);
        default_vertical_padding = dp2px(3);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TagGroup, defStyle, R.style.TagGroup);
        try {
            borderColor = a.getColor(R.styleable.TagGroup_atg_borderColor,
                    default_border_color);
            backgroundColor = a.getColor(
                    R.styleable.TagGroup_atg_backgroundColor,
                    default_background_color);
            pressedBackgroundColor = a.getColor(
                    R.styleable.TagGroup_atg_pressedBackgroundColor,
                    default_pressed_background_color);
            borderStrokeWidth = a.getDimension(
                    R.styleable.TagGroup_atg_borderStrokeWidth,
                    default_border_stroke_width);
            horizontalSpacing = (int) a.getDimension(
                    R.styleable.TagGroup_atg_horizontalSpacing,
                    default_horizontal_spacing);
            verticalSpacing = (int) a.getDimension(
                    R.styleable.TagGroup_atg_verticalSpacing,
                    default_vertical_spacing);
            horizontalPadding = (int) a.getDimension(
                    R.styleable.TagGroup_atg_horizontalPadding,
                    default_horizontal_padding);
            verticalPadding = (int) a.getDimension(
                    R.styleable.TagGroup_atg_verticalPadding,
                    default_vertical_padding);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int lineHeight = 0;
        int childs_width = 0;
        int totalHeight = 0;
        int totalWidth = 0;
        int lines = 0;

        // Children are measured against the group's own specs before their sizes are read below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Only GONE children are skipped; INVISIBLE tags still take space in a row.
            if (child.getVisibility() != GONE) {
                childs_width += childWidth;
                // On a wrap, the child that did not fit becomes the first on the new row and sets
                // that row's height. Rows fit inside the padding, as onLayout places them.
                if (childs_width > sizeWidth - getPaddingLeft() - getPaddingRight()) {
                    totalHeight += lineHeight + verticalSpacing;
                    childs_width = childWidth;
                    lineHeight = childHeight;
                    lines++;
                } else {
                    lineHeight = Math.max(lineHeight, childHeight);
                }
                // Spacing is added after every child, including the last, so a single row's width
                // carries one trailing horizontalSpacing.
                childs_width += horizontalSpacing;
            }
        }
        totalHeight += lineHeight;
        totalHeight += this.getPaddingTop() + this.getPaddingBottom();
        // With one row the width wraps the content; once any wrap happens the full spec width is
        // taken.
        if (lines == 0) {
            totalWidth = childs_width;
            totalWidth += this.getPaddingLeft() + this.getPaddingRight();
        } else {
            totalWidth = sizeWidth;
        }
        // An EXACTLY spec overrides the computed size in that dimension.
        setMeasuredDimension((widthMode == MeasureSpec.EXACTLY) ? sizeWidth
                        : totalWidth, (heightMode == MeasureSpec.EXACTLY) ? sizeHeight
                        : totalHeight);
    }

    /**
     * Uses the measured sizes and the same overflow test as onMeasure, so rows break at the same
     * children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int parentLeft = this.getPaddingLeft();
        final int parentRight = r - l - this.getPaddingRight();
        int childLeft = parentLeft;

        final int parentTop = this.getPaddingTop();
        int childTop = parentTop;

        int lineHeight = 0;

        for (int i = 0, len = this.getChildCount(); i < len; i++) {
            View child = this.getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (child.getVisibility() != GONE) {
                // if it doesn't fit on the current line, move to the next line
                if (childLeft + childWidth > parentRight) {
                    childLeft = parentLeft;
                    // The next row starts below the tallest child of the row just finished, plus
                    // verticalSpacing.
                    childTop += lineHeight + verticalSpacing;
                    lineHeight = childHeight;
                } else {
                    lineHeight = Math.max(lineHeight, childHeight);
                }
                child.layout(childLeft, childTop, childLeft + childWidth,
                        childTop + childHeight);
                childLeft += childWidth + horizontalSpacing;
            }
        }
    }

    /**
     * Only the superclass state is saved, so tags are not restored and must be set again after
     * recreation.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a SavedState is handed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden tags keep their slots in measure and layout.
     */
    public void hideAllTags() {
        int size = getChildCount();
        if (size == 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            getChildAt(i).setVisibility(INVISIBLE);
        }
    }

    /**
     * Counts only the leading run of VISIBLE children and stops at the first that is not. For
     * VISIBLE, VISIBLE, INVISIBLE, VISIBLE the result is 2.
     */
    public int getVisibleChildCount() {
        int childCount = getChildCount();
        int visibleCount = 0;
        if (childCount == 0) {
            return visibleCount;
        }

        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleCount++;
            } else {
                return visibleCount;
            }
        }
        return visibleCount;
    }

    /**
     * members.size() is read before the child check, so a null list throws even when the group is
     * empty.
     */
    public void setTags(List<MemberEntity> members) {
        int childCount = getChildCount();
        int totalCount = members.size();
        if (childCount == 0) {
            return;
        }
        // child 0 is the owner tag, members start at child 1
        if (childCount - 1 >= totalCount) {
            for (int i = 0; i < totalCount; i++) {
                updateTag(getChildAt(i + 1), members.get(i).getUserId());
            }

        } else {
            if (childCount > 1) {
                for (int i = 1; i < childCount; i++) {
                    updateTag(getChildAt(i), members.get(i - 1).getUserId());
                }
            }
            for (int i = childCount - 1; i < totalCount; i++) {
                appendTag(members.get(i).getUserId());
            }
        }
    }



    /**
     * Loads the user's avatar through ImageManager, hides the name label and shows the tag,
     * whatever its earlier visibility.
     */
    public void updateTag(View avatar, String userId) {
        ImageView Civ = (ImageView) avatar.findViewById(R.id.civ_avatar);
        ImageManager.instance().loadAvater(Civ, userId);
        avatar.findViewById(R.id.tv_name).setVisibility(GONE);
        avatar.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the userId variant, but shows a drawable resource instead of a loaded avatar.
     */
    public void updateTag(View avatar, int resId) {
        ImageView Civ = (ImageView) avatar.findViewById(R.id.civ_avatar);
        Civ.setImageResource(resId);
        avatar.findViewById(R.id.tv_name).setVisibility(GONE);
        avatar.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the owner tag when the group is empty; otherwise reloads child 0 with the name
     * hidden.
     */
    public void setOwnerTag(String userId) {
        if(getChildCount() < 1){
            appendTag(userId);
        }else {
            View avatar =getChildAt(0);
            ImageView Civ = (ImageView) avatar.findViewById(R.id.civ_avatar);
            ImageManager.instance().loadAvater(Civ, userId);
            avatar.findViewById(R.id.tv_name).setVisibility(GONE);
            avatar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * hideAllTags also hides child 0, which is made visible again right after. As a result only
     * the owner tag stays visible and every member tag ends up INVISIBLE.
     */
    public void setOwnerTag(String userId, String name) {
        if(getChildCount() < 1){
            appendTag(userId, name);
        }else {
            View avatar =getChildAt(0);
            ImageView Civ = (ImageView) avatar.findViewById(R.id.civ_avatar);
            ImageManager.instance().loadAvater(Civ, userId);
            TextViewParserEmoji  tvName = (TextViewParserEmoji) avatar.findViewById(R.id.tv_name);
            tvName.setEmojiText(name);
            tvName.setVisibility(VISIBLE);
            hideAllTags();
            avatar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When myPos is past the last child, the tag is appended at the end rather than at myPos.
     */
    public void setLastTag(int myPos, int resId){
        if(myPos >= getChildCount()){
            appendTag(resId);
        }else{
            updateTag(getChildAt(myPos), resId);
        }
    }

    /**
     * Inflated with a null root, so the layout root's params are dropped. addView then gives the
     * view the group's default WRAP_CONTENT params.
     */
    public void appendTag(String userId) {

        View newTag = LayoutInflater.from(getContext()).inflate(R.layout.avatar_item, null);
        ImageView Civ = (ImageView) newTag.findViewById(R.id.civ_avatar);
        ImageManager.instance().loadAvater(Civ, userId);
        addView(newTag);
        newTag.setVisibility(View.VISIBLE);
    }
    /**
     * Sets and shows the name label, unlike the single-argument variant, which leaves the label as
     * inflated.
     */
    public void appendTag(String userId, String name) {

        View newTag = LayoutInflater.from(getContext()).inflate(R.layout.avatar_item, null);
        ImageView Civ = (ImageView) newTag.findViewById(R.id.civ_avatar);
        TextViewParserEmoji  tvName = (TextViewParserEmoji) newTag.findViewById(R.id.tv_name);
        ImageManager.instance().loadAvater(Civ, userId);
        tvName.setEmojiText(name);
        tvName.setVisibility(VISIBLE);
        addView(newTag);
    }

    /**
     * Appends a tag showing a drawable resource instead of a loaded avatar.
     */
    public void appendTag(int resId) {
        View newTag = LayoutInflater.from(getContext()).inflate(R.layout.avatar_item, null);
        ImageView Civ = (ImageView) newTag.findViewById(R.id.civ_avatar);
        Civ.setImageResource(resId);
        addView(newTag);
        newTag.setVisibility(View.VISIBLE);
    }

    /**
     * Scales by screen density, for example 8dp at density 2 gives 16px.
     */
    public float dp2px(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Scales by density and the user's font scale.
     */
    public float sp2px(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new AvatarTagGroup.LayoutParams(this.getContext(), attrs);
    }

    /**
     * The Parcel constructor reads the two ints in the same order writeToParcel writes them, after
     * the superclass data. Both sides must change together.
     */
    static class SavedState extends BaseSavedState {

        int tagCount;
        int checkedPosition;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.tagCount = in.readInt();
            this.checkedPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.tagCount);
            out.writeInt(this.checkedPosition);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Replaces any previous listener; passing null clears it.
     */
    public void setOnTagClickListener(OnTagClickListener l) {
        this.mOnTagClickListener = l;
    }


    public interface  OnTagClickListener {
        void onTagClick(int position);
    }



}
