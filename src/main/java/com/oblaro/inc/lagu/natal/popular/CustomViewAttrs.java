package com.oblaro.inc.lagu.natal.popular;

/**
 * Attribute sets of the app's custom views, in the order their constructors read them.
 */
public final class CustomViewAttrs
{
  private CustomViewAttrs() {}

  public static final class Styleable
  {
    /** 0 fitDimension flags, 1 parentView id, 2 widthRatio, 3 heightRatio. */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
