/*
 * A ViewFlipper that loads slide animations before each switch, choosing their direction from
 * where the target child lies. setIsAnimation can turn this off by clearing the animations, so
 * switches then happen instantly.
 */
package com.eltator.sase.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.verizon.trustedconnection.R;

public class AnimatedViewFlipper extends ViewFlipper {
    private boolean animationEnabled = true;
    public AnimatedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDisplayedChild(int whichChild)
    {
        if (animationEnabled)
        {
            // A higher target index uses the left animations and a lower one the right. An equal
            // index keeps whatever animations were last set.
            if (this.getDisplayedChild() < whichChild)
            {
                this.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_in));
                this.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_out));
            }
            else
            {
                if (this.getDisplayedChild() > whichChild)
                {
                    this.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_in));
                    this.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_out));
                }
            }
        }
        super.setDisplayedChild(whichChild);
    }

    // Our custom method to enable / disable animation.
    public void setIsAnimation(boolean isAnimation) {
        this.animationEnabled = isAnimation;
        // Clearing is needed because animations set earlier would otherwise stay on the flipper.
        // Turning animation back on sets nothing until the next switch loads fresh ones.
        if(!this.animationEnabled) {
            this.setInAnimation(null);
            this.setOutAnimation(null);
        }
    }

    @Override
    public void showNext()
    {
        if (animationEnabled)
        {
            // showNext always slides left and showPrevious always right, whatever the index, and
            // each call loads new Animation objects.
            this.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.left_in));
            this.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.left_out));
        }
        super.showNext();
    }



    @Override
    public void showPrevious()
    {
        if (animationEnabled)
        {
            this.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.right_in));
            this.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.right_out));
        }
        super.showPrevious();
    }

}
