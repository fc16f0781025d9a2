/*
 * Image view that sizes itself so its drawable keeps its aspect ratio along the dimensions chosen
 * by the fitDimension attribute. The constructor reads the attributes once into final fields.
 * onMeasure removes padding from the offered size and may cap it by a fraction of a chosen
 * ancestor's size. It then hands ImageView.onMeasure EXACTLY specs built from the drawable's
 * intrinsic size, and any case it cannot compute falls back to the incoming specs.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;
  
  /**
   * Constructor used when inflating from XML; it passes 0, so no default style attribute applies.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    // fitDimension is a bit mask: 0x1 fits width, 0x2 fits height, and 3 sets both.
    this.fitWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_fitDimension, 0) & 0x1) == 1);
    this.fitHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_fitDimension, 0) & 0x2) == 2);
    // View.NO_ID means no ancestor cap. Ratios default to 1.0, and when both stay 1.0 the cap is skipped.
    this.parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
    this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    // Recycle only after every attribute above is read, since the TypedArray is returned for
    // reuse.
    attributes.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Sizes exclude padding, which is added back when specs are built; a 400 px width with 10 px
    // padding on each side gives 380.
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Cap the available size by a fraction of the configured ancestor view's size
    if ((this.parentViewId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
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
            // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
            // negative, so the ancestor's last measured width is used instead. A fixed 600 with
            // widthRatio 0.5 and 20 px padding caps the width at 280.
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
            // A cap only ever shrinks the size, and a cap of zero or less is ignored.
            availableHeight = (maxHeight > 0.0D) && (availableHeight > maxHeight) ? maxHeight : availableHeight;
            availableWidth = (maxWidth > 0.0D) && (availableWidth > maxWidth) ? maxWidth : availableWidth;
          }
          break;
        }
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((this.fitWidth) && (this.fitHeight))
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so measuring falls back to ImageView's
        // own.
        if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D))
        {
          // The smaller ratio makes the image fit inside both bounds: 300 by 300 available and a
          // 200 by 100 drawable give scale min(1.5, 3) = 1.5, so 300 by 150 plus padding.
          double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
          // +0.5 rounds to the nearest pixel.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawableWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(scale * drawableHeight + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.fitWidth)
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0.0D) {
          // Width keeps the incoming spec and height follows the ratio, so 380 available and a 200
          // by 100 drawable give 190 plus vertical padding.
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(availableWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.fitHeight)
      {
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0.0D) {
          // Mirror of the width case: width is derived from the available height, and the height
          // spec is kept.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * availableHeight / drawableHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else
      {
        // With neither flag set, no aspect fitting is done.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
