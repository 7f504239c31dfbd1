/*
 * Presents a six-page tutorial of screenshot images inside a ViewFlipper, with a row of dots
 * marking the current page and a close button that returns to the settings screen. The field page
 * is the one shared cursor: tutorialShowNext and tutorialShowPrevious, whether called directly or
 * from a horizontal fling, move it by one, load that page's image, repaint the dots and then start
 * the flipper animation. When an outgoing animation ends, its listener clears the image of the
 * page just left, so pages left behind do not keep their drawables.
 */
package com.valvara.shademoji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class AboutActivity extends Activity {

    /**
     * Page count; it must match the six dot views collected in arrangeUIComponents and the
     * screenshot1 to screenshot6 drawables that setImage looks up.
     */
    private int PAGE_NUM = 6;
    /**
     * Zero-based index of the shown page, kept within 0..PAGE_NUM-1 by the guards in the two
     * navigation methods; it indexes both the flipper children and arrDots.
     */
    private int page = 0;

    private Animation leftInAnimation, leftOutAnimation;
    private Animation rightInAnimation, rightOutAnimation;

    private ViewFlipper viewFlipperInstruction;

    private ArrayList<ImageView> arrDots;

    private ImageView imvCloseAbout;

    private GestureDetector gestureDetector;

    /**
     * Passes each touch the activity receives to the gesture detector, so that flings reach
     * onFling below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        arrangeUIComponents();

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            customizeStatusBar();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void customizeStatusBar() {
        Window window = getWindow();

        // Translucent status has to be cleared and system bar background drawing enabled, or the
        // color set below is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    private void arrangeUIComponents() {
        imvCloseAbout = findViewById(R.id.imvCloseAbout);
        imvCloseAbout.setOnTouchListener(touchListenerForButtons);

        viewFlipperInstruction = findViewById(R.id.viewFlipperInstruction);

        setViewFlipper();

        // Position i in this list is the dot for flipper child i, so imvDot1 stands for page 0.
        arrDots = new ArrayList<ImageView>();
        arrDots.add(findViewById(R.id.imvDot1));
        arrDots.add(findViewById(R.id.imvDot2));
        arrDots.add(findViewById(R.id.imvDot3));
        arrDots.add(findViewById(R.id.imvDot4));
        arrDots.add(findViewById(R.id.imvDot5));
        arrDots.add(findViewById(R.id.imvDot6));
    }

    /**
     * Empties an ImageView so that a page which slid out stops holding its image.
     */
    private void releaseImage(ImageView imv) {
        imv.setImageBitmap(null);
        imv.setImageDrawable(null);
    }

    /**
     * Resets all six dots to the inactive drawable, then marks only the one at page; for example,
     * page 2 highlights imvDot3.
     */
    private void setCurrentPageIndex() {
        for (ImageView imv : arrDots) {
            imv.setImageResource(R.drawable.dot);
        }

        arrDots.get(page).setImageResource(R.drawable.dot_actived);
    }

    private void setImage() {
        ImageView image = (ImageView)viewFlipperInstruction.getChildAt(page);

        // The resource name comes from the one-based page number, so page 0 loads screenshot1 and
        // page 5 loads screenshot6.
        int resID = getResources().getIdentifier("screenshot" + (page + 1), "drawable", getPackageName());
        image.setImageResource(resID);
    }

    /**
     * Takes a View so it has the shape of a click handler; the fling code passes null, which works
     * because v is never read.
     */
    public void tutorialShowNext(View v) {
        // At the last page (index 5), a forward request is ignored, so page never passes PAGE_NUM
        // - 1.
        if (page == PAGE_NUM - 1) {
            return;
        }
        page++;

        setImage();
        setCurrentPageIndex();

        // Forward direction: the new page enters from the right and the old one leaves to the
        // left; leftOutAnimation's end handler then clears page - 1.
        viewFlipperInstruction.setInAnimation(rightInAnimation);
        viewFlipperInstruction.setOutAnimation(leftOutAnimation);
        viewFlipperInstruction.showNext();
    }

    public void tutorialShowPrevious(View v) {
        // At page 0, going back does nothing, which keeps page non-negative.
        if (page == 0) {
            return;
        }
        page--;

        setImage();
        setCurrentPageIndex();

        // Backward mirror of tutorialShowNext; rightOutAnimation's end handler then clears page +
        // 1, the page just left.
        viewFlipperInstruction.setInAnimation(leftInAnimation);
        viewFlipperInstruction.setOutAnimation(rightOutAnimation);
        viewFlipperInstruction.showPrevious();
    }

    /**
     * Adds one ImageView per page, then loads the four slide animations and builds the gesture
     * detector that onTouchEvent feeds.
     */
    private void setViewFlipper() {
        // Add images to vewFlipper
        for(int i = 1; i <= PAGE_NUM; i++) {
            ImageView image = new ImageView(getApplicationContext());
            // Only children 0 and 1 get an image here; the rest stay empty until setImage fills
            // them when they are reached.
            if (i <= 2) {
                int resID = getResources().getIdentifier("screenshot" + i, "drawable", getPackageName());
                image.setImageResource(resID);
            }

            viewFlipperInstruction.addView(image);
        }

        // Set animations for tutorial
        rightInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
        rightOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
        // Runs after a backward step has already lowered page by one, so page + 1 is the child
        // that just slid out.
        rightOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageView image = (ImageView) viewFlipperInstruction.getChildAt(page + 1);
                releaseImage(image);
                setCurrentPageIndex();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        leftInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
        leftOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
        // Runs after a forward step, where page - 1 is the child that slid out; moving from page 2
        // to page 3, for example, clears child 2.
        leftOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageView image = (ImageView) viewFlipperInstruction.getChildAt(page - 1);
                releaseImage(image);
                setCurrentPageIndex();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Gesture detection
        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            // Only horizontal travel counts. A fling whose start and end x differ by less than 100
            // pixels is consumed without paging; otherwise a start x of 600 and an end x of 350
            // gives 250 > 0 and shows the next page, and the opposite direction shows the previous
            // one. The navigation guards stop paging at either end.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(Math.abs(e1.getX() - e2.getX()) < 100) {
                    return true;
                }

                if(e1.getX() - e2.getX() > 0) {     // right to left
                    tutorialShowNext(null);
                }
                else {                              // left to right
                    tutorialShowPrevious(null);
                }

                return false;
            }
        });
    }

    // Animation method
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void goMainPage() {
        Intent intent = new Intent(getBaseContext(), SettingActivity.class);
        // The settings screen that opened the tutorial is still open below it; these flags bring
        // that one back instead of starting a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Left-hand slide animators for the move back to the settings screen, passed through the
        // options bundle.
        Bundle bndNavigation = ActivityOptions.makeCustomAnimation(getBaseContext(), R.animator.slide_in_left, R.animator.slide_out_left).toBundle();

        startActivity(intent, bndNavigation);
        finish();
    }

    /**
     * Shared press feedback: the view dims to half opacity on press and returns to full opacity on
     * release or cancel, and only a release triggers its action.
     */
    private View.OnTouchListener touchListenerForButtons = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.5f);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1);

                arrangeEvents(v.getId());
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1);
            }

            // Returning true claims the gesture; without it, the view would not receive the later
            // ACTION_UP that runs the action.
            return true;
        }
    };

    /**
     * Maps a released view id to its action; only the close button is wired here, and any other id
     * does nothing.
     */
    private void arrangeEvents(int buttonID) {
        switch (buttonID) {
            case R.id.imvCloseAbout: { goMainPage(); break; }
            default: break;
        }
    }

    private RelativeLayout.LayoutParams getLayout(int fMarginLeft, int fMarginTop, int fWidth, int fHeight) {
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.setMargins(fMarginLeft, fMarginTop, 0, 0);

        rl.width = fWidth;
        rl.height = fHeight;

        return rl;
    }
}
