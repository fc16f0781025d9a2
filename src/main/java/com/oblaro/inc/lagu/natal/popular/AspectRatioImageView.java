package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the drawable's aspect ratio along the flagged axes. The space it
 * may use can be capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView
  extends ImageView
{
  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;
  
  public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }
  
  public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    TypedArray attributes = paramContext.obtainStyledAttributes(paramAttributeSet, CustomViewAttrs.Styleable.AspectRatioImageView, paramInt, 0);
    // Attribute 0 is a bit mask: 0x1 fits width, 0x2 fits height, and 3 sets both.
    this.fitWidth = ((attributes.getInt(0, 0) & 0x1) == 1);
    this.fitHeight = ((attributes.getInt(0, 0) & 0x2) == 2);
    // -1 means no ancestor cap. Ratios default to 1.0, and when both stay 1.0 the cap is skipped.
    this.parentViewId = attributes.getResourceId(1, -1);
    this.widthRatio = attributes.getFloat(2, 1.0F);
    this.heightRatio = attributes.getFloat(3, 1.0F);
    attributes.recycle();
  }
  
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    View.MeasureSpec.getMode(paramInt1);
    View.MeasureSpec.getMode(paramInt2);
    View.MeasureSpec.getSize(paramInt1);
    View.MeasureSpec.getSize(paramInt2);
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Content box: spec size minus padding. The padding is added back when the exact spec is
    // built.
    double availableWidth = View.MeasureSpec.getSize(paramInt1) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(paramInt2) - verticalPadding;
    // Cap the available size by a fraction of the configured ancestor view's size
    if ((this.parentViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      // Stops at the first ancestor with the id. If none matches up to the window's root, the
      // sizes stay uncapped.
      for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent())
      {
        View parentView = (View)parent;
        if (parentView.getId() == this.parentViewId)
        {
          ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
          if (layoutParams != null)
          {
            double maxWidth;
            // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are negative, so the
            // measured size is used instead. Example: 300 * 0.5 - 20 padding = 130.
            if (layoutParams.width > 0) {
              maxWidth = layoutParams.width * this.widthRatio - horizontalPadding;
            } else {
              maxWidth = parentView.getMeasuredWidth() * this.widthRatio - horizontalPadding;
            }
            double maxHeight;
            if (layoutParams.height > 0) {
              maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
            } else {
              maxHeight = parentView.getMeasuredHeight() * this.heightRatio - verticalPadding;
            }
            // Caps only shrink the available size, and a non-positive cap is ignored.
            availableHeight = (maxHeight > 0.0D) && (availableHeight > maxHeight) ? maxHeight : availableHeight;
            availableWidth = (maxWidth > 0.0D) && (availableWidth > maxWidth) ? maxWidth : availableWidth;
          }
          break;
        }
      }
    }
    Drawable localDrawable = getDrawable();
    if (localDrawable != null)
    {
      if ((this.fitWidth) && (this.fitHeight))
      {
        double drawableWidth = localDrawable.getIntrinsicWidth();
        double drawableHeight = localDrawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so they fall back to normal measuring.
        if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D))
        {
          // The smaller scale keeps the whole drawable inside both bounds. A 200x100 drawable in
          // 300x300 gets scale 1.5, giving 300x150. abs turns a negative available size into a
          // positive one.
          double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
          // +0.5 rounds to the nearest pixel; 1073741824 is MeasureSpec.EXACTLY.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawableWidth * scale + 0.5D) + horizontalPadding, 1073741824), View.MeasureSpec.makeMeasureSpec((int)(scale * drawableHeight + 0.5D) + verticalPadding, 1073741824));
        }
        else
        {
          super.onMeasure(paramInt1, paramInt2);
        }
      }
      else if (this.fitWidth)
      {
        double drawableWidth = localDrawable.getIntrinsicWidth();
        if (drawableWidth > 0.0D) {
          // Height follows width while the width spec passes through unchanged. Example: 300 wide
          // for a 200x100 drawable gives 150, plus padding.
          super.onMeasure(paramInt1, View.MeasureSpec.makeMeasureSpec((int)(availableWidth * localDrawable.getIntrinsicHeight() / drawableWidth + 0.5D) + verticalPadding, 1073741824));
        } else {
          super.onMeasure(paramInt1, paramInt2);
        }
      }
      else if (this.fitHeight)
      {
        double drawableHeight = localDrawable.getIntrinsicHeight();
        if (drawableHeight > 0.0D) {
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(localDrawable.getIntrinsicWidth() * availableHeight / drawableHeight + 0.5D) + horizontalPadding, 1073741824), paramInt2);
        } else {
          super.onMeasure(paramInt1, paramInt2);
        }
      }
      else
      {
        super.onMeasure(paramInt1, paramInt2);
      }
    }
    else
    {
      super.onMeasure(paramInt1, paramInt2);
    }
  }
}
