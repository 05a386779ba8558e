/*
 * Shows a bitmap in an ImageView through an image matrix. One finger drags it, two fingers
 * pinch-zoom, and the user can double-tap or fling to page. loadBitmapOptions sets the fit scale,
 * the zoom limits and the starting offsets. handleTouch then changes offsetX, offsetY and scale,
 * and each change goes through clampOffsets before a new matrix is applied. Double taps, zoom
 * steps and edge flings send the message numbers registered through the set*Listener methods to
 * their handlers.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageZoomer {
    // 두번 클릭을 위해
    static long lastTapTime = 0;
    /**
     * offsetX and offsetY are the view-pixel position of the image's top-left corner. touchStart
     * holds the previous pointer position, so each move adds only its delta. lastTapTime above is
     * static, so taps on different zoomers within 300 ms also count as a double tap.
     */
    float touchStartX, touchStartY , offsetX , offsetY;
    float pinchCenterX, pinchCenterY;

    private ImageView imageView;
    private Bitmap bitmap;
    Handler zoomHandler = null;
    Handler clickHandler = null;
    Handler swipeHandler = null;
    int zoomMessage = -1, clickMessage = -1, msgLeftToRight = -1, msgRightToLeft = -1, msgBottomToTop = -1, msgTopToBottom = -1, imageWidth, imageHeight;

    boolean fillView = true;
    /**
     * baseScale keeps the fit scale that getZoomPercent treats as 100 percent, so scale 1.08 over
     * base 0.54 reports 200.
     */
    float minScale = 1.0f , maxScale = 2.0f , scale = 1.0f  ,  baseScale = 1.0f;
    float startScale = 1.0f;
    float fitScale = 1.0f ;

    float aspectRatio = 1.0f ;
    int pinchStartDistance;
    /**
     * Set while two fingers are down, so the first one-finger move afterwards only resets the
     * start point. Without it the image would jump by the distance from the stale start point.
     */
    private boolean ignoreMove = false;
    private GestureDetector gestureDetector ;

    public ImageZoomer(Context context, ImageView imageView) {
        this.imageView = imageView;
        this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
        this.imageView.setOnTouchListener(touchListener);
        this.gestureDetector = new GestureDetector(context, new SwipeListener());
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // loadBitmapOptions makes minScale zero when minPercent is 0. The first touch then
            // replaces it with the smallest scale that covers the view. Example: a 1000x2000 view
            // and a 500x500 image give 2.0 from the width, but 500*2 = 1000 < 2000, so the height
            // ratio 4.0 wins.
            if (minScale == 0.0f) {
                // 최소 확대-축소 배율을 뷰 크기와 이미지 크기를 기준으로 설정
                minScale = (float) imageView.getWidth() / imageWidth;
                if (imageHeight * minScale < imageView.getHeight()) {
                    minScale = (float) imageView.getHeight() / imageHeight;
                }
                scale = minScale;
                startScale = scale;
            }
            // The detector sees the event first so that flings are recognised, then handleTouch
            // moves or zooms the image. Returning true keeps the rest of the gesture coming to
            // this listener.
            if (v.getId() == imageView.getId()) {
                gestureDetector.onTouchEvent(event);
                handleTouch(event);
                return true;
            }
            return false;
        }
    };

    /**
     * In fill mode no gap may show: a left edge past 0 snaps to 0, and a right edge short of the
     * view snaps to the view edge. When the image is narrower than the view both rules fire and
     * the later one wins (view 1000, width 800 gives 200). Outside fill mode a smaller image is
     * centred, (1000 - 800) / 2 = 100, and a larger one is bounded as in fill mode.
     */
    private void clampOffsets() {
        float left = this.offsetX;
        float top = this.offsetY;
        float width = this.imageWidth * this.scale;
        float height = this.imageHeight * this.scale;
        float right = left + width;
        float bottom = top + height;
        if (this.fillView) {
            if (left > 0.0f) {
                this.offsetX = 0.0f;
            }
            if (right < this.imageView.getWidth()) {
                this.offsetX = this.imageView.getWidth() - width;
            }
            if (top > 0.0f) {
                this.offsetY = 0.0f;
            }
            if (bottom < this.imageView.getHeight()) {
                this.offsetY = this.imageView.getHeight() - height;
            }
        } else {
            if (width < this.imageView.getWidth()) {
                this.offsetX = (this.imageView.getWidth() - width) / 2.0f;
            } else {
                if (left > 0.0f) {
                    this.offsetX = 0.0f;
                }
                if (right < this.imageView.getWidth()) {
                    this.offsetX = this.imageView.getWidth() - width;
                }
            }
            if (height < this.imageView.getHeight()) {
                this.offsetY = (this.imageView.getHeight() - height) / 2.0f;
            } else {
                if (top > 0.0f) {
                    this.offsetY = 0.0f;
                }
                if (bottom < this.imageView.getHeight()) {
                    this.offsetY = this.imageView.getHeight() - height;
                }
            }
        }
    }

    public void clear() {
        this.imageView.setImageBitmap(null);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        try {
            this.imageView.setImageBitmap(this.bitmap);
        } catch (Exception unused) {
        }
    }

    public void loadBitmap(Bitmap bitmap, int fitMode, int initialPercent, int minPercent, int maxPercent) {
        loadBitmapOptions(bitmap, fitMode, initialPercent, minPercent, maxPercent, true);
    }

    /**
     * Fill mode is kept only when fitMode is -1 and minPercent is at least 100. A null bitmap
     * leaves all state as it was.
     */
    public void loadBitmapOptions(Bitmap bitmap, int fitMode, int initialPercent, int minPercent, int maxPercent, boolean center) {
        if (bitmap != null && bitmap.getHeight() >= 0 && bitmap.getWidth() >= 0) {
            boolean fill = true;
            if (fitMode != -1 || minPercent < 100) {
                fill = false;
            }
            this.fillView = fill;
            this.scale = 1.0f;
            this.minScale = 1.0f;
            this.aspectRatio = 1.0f;
            this.bitmap = bitmap;
            try {
                this.imageView.setImageBitmap(this.bitmap);
            } catch (Exception unused) {
                return;
            }
            this.aspectRatio = 1.0f;
            this.imageWidth = this.bitmap.getWidth();
            this.imageHeight = (int) (((float) this.bitmap.getHeight()) * this.aspectRatio);
            // fitScale starts as the width ratio. If fitMode is not -1 it drops to the height
            // ratio when the image would be too tall (fit inside). If fitMode is -1 it rises to
            // the height ratio when the image would be too short (cover). Example: view 1080x1920,
            // image 2000x1000 gives 0.54. Fitting keeps 0.54 since 540 < 1920, while covering
            // switches to 1.92.
            this.fitScale = ((float) this.imageView.getWidth()) / ((float) this.imageWidth);
            if (fitMode != -1) {
                if (((float) this.imageHeight) * this.fitScale > ((float) this.imageView.getHeight())) {
                    this.fitScale = ((float) this.imageView.getHeight()) / ((float) this.imageHeight);
                }
            } else if (((float) this.imageHeight) * this.fitScale < ((float) this.imageView.getHeight())) {
                this.fitScale = ((float) this.imageView.getHeight()) / ((float) this.imageHeight);
            }
            this.minScale = (((float) minPercent) * this.fitScale) / 100.0f;
            this.maxScale = (((float) maxPercent) * this.fitScale) / 100.0f;
            this.baseScale = this.fitScale;
            if (initialPercent > 0) {
                this.scale = (((float) initialPercent) * this.fitScale) / 100.0f;
                this.startScale = (((float) initialPercent) * this.fitScale) / 100.0f;
            } else {
                this.scale = this.fitScale;
                this.startScale = this.fitScale;
            }
            if (center) {
                this.offsetX = (float) ((this.imageView.getWidth() - this.imageWidth * this.scale) / 2.0d);
                this.offsetY = (float) ((this.imageView.getHeight() - this.imageHeight * this.scale) / 2.0d);
            } else {
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
            }
            clampOffsets();
            Matrix matrix = new Matrix();
            // postScale also multiplies the earlier translation, so dividing the offset by the
            // scale first leaves the final shift equal to offsetX and offsetY in view pixels.
            matrix.postTranslate(this.offsetX / this.scale, this.offsetY / (this.scale * this.aspectRatio));
            matrix.postScale(this.scale, this.scale * this.aspectRatio);
            this.imageView.setImageMatrix(matrix);
            this.imageView.invalidate();
        }
    }

    public void reset() {
        if (this.imageView != null) {
            clear();
        }
    }

    public void handleTouch(MotionEvent event) {
        if (event.getPointerCount() == 1) {
            // 한 손가락 터치 처리
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) { // 터치 시작
                touchStartX = event.getX();
                touchStartY = event.getY();
            } else if (action == MotionEvent.ACTION_UP) { // 터치 끝
                // The 300 ms window runs from the previous finger lift to this one, so two quick
                // taps send the click message once, on the second lift.
                if (System.currentTimeMillis() - lastTapTime < 300) { // 더블 탭
                    if (clickHandler != null && clickMessage >= 0) {
                        clickHandler.sendEmptyMessage(clickMessage);
                    }
                }
                lastTapTime = System.currentTimeMillis();
            } else if (action == MotionEvent.ACTION_MOVE) { // 드래그 이동
                if (ignoreMove) {
                    // 드래그 이동을 무시하고 시작 위치를 업데이트
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    ignoreMove = false;
                    return;
                }
                // 이미지 오프셋 업데이트
                float dx = event.getX() - touchStartX;
                float dy = event.getY() - touchStartY;
                touchStartX = event.getX();
                touchStartY = event.getY();
                offsetX += dx;
                offsetY += dy;

                clampOffsets(); // 오프셋 제한 적용

                // 변환 행렬 업데이트
                Matrix matrix = new Matrix();
                matrix.postTranslate(offsetX / scale, offsetY / (scale * aspectRatio));
                matrix.postScale(scale, scale * aspectRatio);
                imageView.setImageMatrix(matrix);
            }
            ignoreMove = false; // 다른 동작에서 드래그 이동 무시 해제
        } else if (event.getPointerCount() == 2) { // 두 손가락 터치
            ignoreMove = true; // 드래그 이동 무시
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                // 핀치 시작
                pinchStartDistance = pointerDistance(event);
                pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
                pinchCenterY = (event.getY(0) + event.getY(1)) / 2;
                startScale = scale;
            } else {
                // 핀치 중
                int pinchCurrentDistance = pointerDistance(event);
                // Every 400 px change in finger distance adds or removes one startScale. Example:
                // startScale 1.0, start distance 200 and current distance 300 give 1.25. The
                // result is then held between max(0.1, minScale) and maxScale.
                scale = startScale * (1.0f + ((float) pinchCurrentDistance - pinchStartDistance) / 400);
                // 1.0f = 기준값
                // 400 = 이 상수가 클 수록 핀치인에 분신 양이 작아진다.
                scale = Math.min(maxScale, Math.max(0.1f, scale)); // 스케일 제한

                if (scale < minScale) {
                    scale = minScale; // 최소 스케일 제한
                }
                // Below this threshold neither startScale nor pinchStartDistance moves. A slow
                // pinch therefore builds up until the change passes 0.005 and is then applied all
                // at once.
                if (Math.abs(scale - startScale) < 0.005) {
                    // 너무 작은 변화 무시
                } else {

                    // 오프셋 보정
                    float newX = pinchCenterX - offsetX;
                    float oldX = (pinchCenterX - offsetX) * scale;
                    float newY = pinchCenterY - offsetY;
                    float oldY = (pinchCenterY - offsetY) * scale;
                    offsetX = offsetX - ((oldX - newX * startScale) / startScale);
                    offsetY = offsetY - ((oldY - newY * startScale) / startScale);

                    clampOffsets();

                    Matrix matrix = new Matrix();
                    matrix.postTranslate(offsetX / scale, offsetY / (scale * aspectRatio));
                    matrix.postScale(scale, scale * aspectRatio);

                    imageView.setImageMatrix(matrix);
                    if (zoomHandler != null) {
                        zoomHandler.sendEmptyMessage(zoomMessage);
                    }
                    startScale = scale;
                    pinchStartDistance = pointerDistance(event);
                } // end Math/abs
            }
        }
    }

    /**
     * The coordinates of pointers 0 and 1 are cut to whole pixels before squaring, and the root is
     * truncated too.
     */
    int pointerDistance(MotionEvent motionEvent) {
        int dx = (int) (motionEvent.getX(0) - motionEvent.getX(1));
        int dy = (int) (motionEvent.getY(0) - motionEvent.getY(1));
        return (int) Math.sqrt((dx * dx) + (dy * dy));
    }

    public int getZoomPercent() {
        return Math.round((this.scale * 100.0f) / this.baseScale);
    }

    public void setClickListener(Handler handler, int message) {
        this.clickHandler = handler;
        this.clickMessage = message;
    }

    public void setSwipeListener(Handler handler, int leftToRight, int rightToLeft, int topToBottom, int bottomToTop) {
        this.swipeHandler = handler;
        this.msgLeftToRight = leftToRight;
        this.msgRightToLeft = rightToLeft;
        this.msgTopToBottom = topToBottom;
        this.msgBottomToTop = bottomToTop;
    }

    public void setZoomListener(Handler handler, int message) {
        this.zoomHandler = handler;
        this.zoomMessage = message;
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (swipeHandler == null) { // null 체크
                return false;
            }
            float imgScreenWidth = scale * imageWidth ;
            float imgScreenHeight = scale * imageHeight ;
            float startedX = offsetX ;
            float startedY = offsetY ;

            float endedX = startedX + imgScreenWidth ;
            float endedY = startedY + imgScreenHeight ;

            // 오른쪽 to 왼쪽: 현재 화면에 표시되고 있는 부분이 이미지의 오른쪽 끝일 때 페이지 넘기기 적용
            if (e1.getX() - e2.getX() > 80 && Math.abs(velocityX) > 2000 && endedX <= imageView.getWidth()) {
                Log.d("HANTORM", "Right to Left");
                swipeHandler.sendEmptyMessage(msgRightToLeft);
                return true;
            }
            // 왼쪽 to 오른쪽: 현재 화면에 표시되고 있는 부분이 이미지의 왼쪽 끝일 때 페이지 넘기기 적용
            if (e2.getX() - e1.getX() > 80 && Math.abs(velocityX) > 2000 && startedX >= 0) {
                Log.d("HANTORM", "Left to Right");
                swipeHandler.sendEmptyMessage(msgLeftToRight);
                return true;
            }
            // bottom to top: 현재 화면에 표시되고 있는 부분이 이미지의 위 끝일 때 페이지 넘기기 적용
            if (e1.getY() - e2.getY() > 80 && Math.abs(velocityY) > 2000 && startedY >= 0) {
                Log.d("HANTORM", "Bottom to Top");
                swipeHandler.sendEmptyMessage(msgBottomToTop);
                return true;
            }
            // top to bottom: 현재 화면에 표시되고 있는 부분이 이미지의 아래 끝일 때 페이지 넘기기 적용
            if (e2.getY() - e1.getY() > 80 && Math.abs(velocityY) > 2000 && endedY <= imageView.getHeight()) {
                Log.d("HANTORM", "Top to Bottom");
                swipeHandler.sendEmptyMessage(msgTopToBottom);
                return true;
            }
            return false;
        }
    }
}
