/*
 * Turns an integer code into a loaded view animation. Some codes also attach a listener that hides
 * the given view when the animation ends. createVisibilityAnimation loads the resource for codes 1
 * and 3 to 9 and returns it unstarted, so the caller must start it on a view.
 * createVisibilityListener builds the generic end-of-animation listener that codes 7 and 8 use.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alraro.lollicam.R;

public class AnimationHelper {

    public static Animation createVisibilityAnimation(Context context, int animation, final View view) {
        // With no context no resource can be loaded, so the caller receives null and must check
        // for it.
        if (context == null) return null;

        // Stays null for any code without a case, such as 2 or 0, so those codes also return null.
        Animation resultAnim = null;

        switch (animation) {
            // Code 1: the expand animation, after which the view becomes GONE and gives up its
            // layout space.
            case 1: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.expand);
                // This listener reads the view only when the animation ends, so a null view fails
                // at that point, not here; codes 4, 6 and 9 behave the same way.
                resultAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            }

            // Code 3 attaches no listener, so the view keeps whatever visibility it had.
            case 3: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.show_filters);
                break;
            }

            // Code 4: the filter-hiding animation leaves the view INVISIBLE, so it keeps its
            // layout space.
            case 4: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.hide_filters);
                resultAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            }

            // Code 5 is a click feedback animation with no visibility change.
            case 5: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.icon_click);
                break;
            }

            // Code 6: the fade-out leaves the view INVISIBLE at the end.
            case 6: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fadeout);
                resultAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            }

            // Codes 7 and 8 attach the listener only when a view is given, so for them a null view
            // is allowed and the view's visibility is left alone.
            case 7: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                if (view != null) {
                    resultAnim.setAnimationListener(createVisibilityListener(view, View.GONE));
                }
                break;
            }

            case 8: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                if (view != null) {
                    resultAnim.setAnimationListener(createVisibilityListener(view, View.GONE));
                }
                break;
            }

            // Code 9 matches codes 4 and 6, leaving the view INVISIBLE when the animation ends.
            case 9: {
                resultAnim = AnimationUtils.loadAnimation(context, R.anim.capture_and_hide);
                resultAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            }


            default:
                break;
        }

        return resultAnim;
    }

    /**
     * The view and target visibility are captured at creation and applied only in onAnimationEnd;
     * start and repeat do nothing.
     */
    public static Animation.AnimationListener createVisibilityListener(final View view, final int visibility) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }
}
