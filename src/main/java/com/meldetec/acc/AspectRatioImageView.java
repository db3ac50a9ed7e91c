/*
 * Resizes an ImageView during measurement so that it follows its drawable's aspect ratio. The
 * constructor reads the styled attributes once into final fields, and onMeasure then works in
 * three steps. First it takes the padding off the offered sizes. Next it may cap those sizes at a
 * fraction of an ancestor view found by ID. Last it chooses from the match flags: scale the
 * drawable uniformly to fit both axes, derive the height from the width, or derive the width from
 * the height. With no drawable, no flag, or a drawable whose intrinsic size is not positive,
 * ImageView measures with the original specs.
 */
package com.meldetec.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Multiplier applied to the target ancestor's height before capping; read as a float and
     * widened to double, so the default 1.0 compares exactly with 1.0D.
     */
    private final double heightRatio;
    private final double widthRatio;
    /**
     * Both flags come from the same attribute, so they can't disagree with it; when both are set,
     * the fit-inside branch runs and the single-axis branches are skipped.
     */
    private final boolean matchHeight;
    private final boolean matchWidth;
    /**
     * Resource ID of an ancestor searched for upward from the parent; only the first match on the
     * way up is used.
     */
    private final int targetViewId;

    /**
     * Two-argument form used when inflating from XML; it passes a default style of 0, so only the
     * attributes given and the theme apply.
     */
    public AspectRatioImageView( final Context context, final AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, 
                                final int defStyle) {
        super( context, attrs, defStyle );
        // The TypedArray is pooled, so every read must happen before the recycle call below;
        // reading it afterwards is not allowed.
        final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
        // aspectMatch is a bit set: bit 1 matches width, bit 2 matches height, and both together
        // fit the drawable inside the box.
        this.matchWidth = ( a.getInt( R.styleable.AspectRatioImageView_aspectMatch, 0 ) & 1 ) == 1;
        // With no attribute both reads give 0 and both flags are false. A value of 3 sets both
        // flags, and 2 sets only matchHeight.
        this.matchHeight = ( a.getInt( R.styleable.AspectRatioImageView_aspectMatch, 0 ) & 2 ) == 2;
        // A target ID of NO_ID and ratios of 1.0 turn the ancestor cap off.
        this.targetViewId = a.getResourceId( R.styleable.AspectRatioImageView_targetViewId, View.NO_ID );
        this.widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0F );
        this.heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0F );
        a.recycle();
    }

    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
        // The modes are kept so that the single-axis branches can hand the parent's original mode
        // back with a changed size.
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int paddingHorizontal = 
                getPaddingLeft() + getPaddingRight();
        final int paddingVertical = 
                getPaddingTop() + getPaddingBottom();
        // These are content sizes: padding is removed here and added back when the final specs are
        // built, so scaling acts only on the drawable area. They go negative when the padding is
        // larger than the spec size.
        double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
        // Limit the available size to a fraction of the ancestor view with the configured ID
        if( ( targetViewId != View.NO_ID ) && 
                ( ( widthRatio != 1.0D ) || ( heightRatio != 1.0D ) ) ) {

            // The loop ends when the parent is no longer a View, which is the view root, so with
            // no matching ancestor no cap is applied.
            for( ViewParent p = getParent() ; ( p instanceof View ) ; p = p.getParent() ) {

                final View parent = (View)p;
                if( parent.getId() == targetViewId ) {

                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if( lp != null ) {
                        // A positive explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they and 0 fall back to the measured size. That
                        // size is normally from the previous layout pass, or 0, because the
                        // ancestor is still measuring its children.
                        final double parentWidth = 
                            ( lp.width > 0 ) ? 
                                lp.width : 
                                    parent.getMeasuredWidth();
                            final double parentHeight = ( lp.height > 0 ) ? 
                                        lp.height : 
                                            parent.getMeasuredHeight();
                                    // Example: ancestor width 1000, widthRatio 0.5 and padding 20
                                    // give 480 available. A content width of 600 is cut to 480,
                                    // while 300 stays, because the cap only shrinks. An available
                                    // size of 0 or less leaves the size alone.
                                    final double widthAvailable = ( ( parentWidth * widthRatio ) - paddingHorizontal );
                                    final double heightAvailable = ( ( parentHeight * heightRatio ) - paddingVertical );
                                    if( ( widthAvailable > 0 ) && ( finalWidth > widthAvailable ) ) {
                                        finalWidth = widthAvailable;
                                    }
                                    if( ( heightAvailable > 0 ) && ( finalHeight > heightAvailable ) ) {
                                        finalHeight = heightAvailable;
                                    }
                    }
                    // The search stops at the first matching ancestor even when it has no layout
                    // params, so a matching view further up is never consulted.
                    break;

                }
            }
        }
        final Drawable d = getDrawable();
        if( d != null ) {
            if( ( matchWidth ) && ( matchHeight ) ) {
                final double origWidth = d.getIntrinsicWidth();
                final double origHeight = d.getIntrinsicHeight();
                if( ( origWidth > 0 ) && ( origHeight > 0 ) ) {
                    // Using the smaller ratio makes the drawable fit both axes. Example: content
                    // 400x300 with a 200x100 drawable gives min(2, 3) = 2, so 400x200 plus
                    // padding. The abs keeps the scale from being negative when a content size
                    // went negative.
                    final double fitWidth_fitHeight_multiplier = Math.min(
                            Math.abs( finalWidth / origWidth ), 
                            Math.abs( finalHeight / origHeight ) );
                    // Adding 0.5 before the int cast rounds the non-negative product to the
                    // nearest pixel rather than truncating it.
                    final int scaledWidth = paddingHorizontal + 
                            (int)( ( fitWidth_fitHeight_multiplier * origWidth ) + 0.5D );
                    final int scaledHeight = paddingVertical + 
                            (int)( ( fitWidth_fitHeight_multiplier * origHeight ) + 0.5D );
                    // Both axes are forced EXACTLY. Since the scaled content never exceeds either
                    // capped content size, the result stays within the sizes offered.
                    super.onMeasure( 
                            MeasureSpec.makeMeasureSpec( 
                                    scaledWidth, MeasureSpec.EXACTLY ), 
                            MeasureSpec.makeMeasureSpec( 
                                    scaledHeight, MeasureSpec.EXACTLY ) );
                } else {
                    // Drawables with no intrinsic size report -1, which lands here.
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if( matchWidth ) {
                final double origWidth = d.getIntrinsicWidth();
                if( origWidth > 0 ) {
                    final double origHeight = d.getIntrinsicHeight();
                    // The width spec's mode is kept with the capped width, and the height is
                    // forced. Example: content width 400 and drawable 200x100 give 200 plus padding.
                    final int newScaledHeight = paddingVertical + (int)( 
                            ( 0.5D + ( finalWidth * origHeight / origWidth ) ) );
                    // The capped width is truncated, not rounded, when it is turned back into an
                    // int.
                    super.onMeasure( MeasureSpec.makeMeasureSpec( paddingHorizontal + (int)finalWidth, wMode ),
                            MeasureSpec.makeMeasureSpec( newScaledHeight, MeasureSpec.EXACTLY ) );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if( matchHeight ) {
                final double origHeight = d.getIntrinsicHeight();
                if( origHeight > 0 ) {
                    final double origWidth = d.getIntrinsicWidth();
                    // The height spec's mode is kept with the capped height, and the width is
                    // forced from the drawable's ratio.
                    final int newScaledWidth = paddingHorizontal + (int)(
                            ( 0.5D + ( finalHeight * origWidth / origHeight ) ) );

                    // Example: content height 300 with a 200x100 drawable gives a width of 600
                    // plus padding. It is forced EXACTLY whatever the width spec offered.
                    super.onMeasure( 
                            MeasureSpec.makeMeasureSpec( newScaledWidth, MeasureSpec.EXACTLY ), 
                            MeasureSpec.makeMeasureSpec( paddingVertical + (int)finalHeight, hMode ) );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        } else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }
}
