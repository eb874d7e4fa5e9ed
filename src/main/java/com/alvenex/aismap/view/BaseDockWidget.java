/*
 * An abstract FrameLayout that switches between a full-width strip pinned to the top or bottom of
 * its parent and a free circle that can be dragged and pinch-scaled. onTouchEvent routes gestures:
 * a press on the strip's inner edge starts a resize, and any other press on the strip undocks it
 * into a circle under the finger. Dragging the circle near the top or bottom arms docking, which
 * completes on release. setDocked animates size, position and morphProgress over 350 ms and sets
 * isMorphing, which blocks touches and makes onMeasure accept the spec size until the animation
 * ends. Subclasses draw each mode, and sibling docks are stacked through calculateDockPosition and
 * repositionAllDockedWidgets.
 */
package com.alvenex.aismap.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Базовый класс для перетаскиваемых/сворачиваемых док-виджетов.
 * 
 * Содержит общую механику:
 * - Перетаскивание виджета (drag)
 * - Docking/Undocking анимации
 * - Scale через pinch (мультитач)
 * - Resize док-панели за ручку
 * 
 * Подклассы должны реализовать:
 * - onDrawDock(Canvas) — отрисовка содержимого док-панели
 * - onDrawCircle(Canvas) — отрисовка содержимого круглого режима
 */
public abstract class BaseDockWidget extends FrameLayout {

    private static final String TAG = "BaseDockWidget";

    // ===== Константы =====
    protected static final int CIRCLE_SIZE_DP = 120;
    /** Высота дока по умолчанию, dp; подклассы могут переопределить {@link #getDefaultDockHeightDp()}. */
    protected static final int DEFAULT_DOCK_HEIGHT_DP = 80;
    /**
     * Bounds for scaleFactor during a pinch; they apply only to the circle size.
     */
    protected static final float MAX_SCALE = 2.0f;
    protected static final float MIN_SCALE = 0.5f;
    protected static final float SCALE_STEP = 0.1f;

    // ===== Поля =====
    /** true = док (полоса), false = свободный режим (круг). */
    protected boolean isDocked = true;
    /** Якорь у края экрана. true = TOP. */
    protected boolean dockTop = true;

    // Drag
    protected float dX, dY;
    /**
     * dX and dY hold the offset from the raw finger position to the view's top-left corner, so the
     * view moves without jumping; dragging stays true from press until release.
     */
    protected boolean dragging = false;

    // Pinch scaling
    protected float initialDistance = 0;
    /**
     * initialScale is scaleFactor captured when the second finger lands, and a pinch scales
     * relative to it.
     */
    protected float initialScale = 1f;
    protected float scaleFactor = 1f;

    // Dock resize
    protected boolean resizingDock = false;
    protected float lastTouchY = 0;
    /**
     * Content height only, without padding; it is reset to 0 on undocking and on dock-by-drag.
     */
    protected int dockHeightPx = 0; // 0 = свободная высота / авто по контенту
    
    // Listeners
    protected OnDockResizeListener dockResizeListener;
    protected OnDockStateChangeListener dockStateChangeListener;

    // ===== Интерфейсы =====
    public interface OnDockResizeListener {
        void onDockResize(int newHeight);
    }
    
    public interface OnDockStateChangeListener {
        void onDockStateChanged(boolean isDocked, boolean isDockTop);
    }

    // ===== Конструкторы =====
    public BaseDockWidget(Context context) {
        super(context);
        init();
    }

    public BaseDockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * init runs from the superclass constructor chain, so a getDefaultDockTop override executes
     * before the subclass's own field initializers and should return a constant.
     */
    private void init() {
        setClickable(true);
        setFocusable(true);
        dockTop = getDefaultDockTop();
    }

    /**
     * Высота полосы дока по умолчанию (dp), если {@link #dockHeightPx} <= 0.
     */
    protected int getDefaultDockHeightDp() {
        return DEFAULT_DOCK_HEIGHT_DP;
    }

    /**
     * Высота контента дока в пикселях (без учёта padding).
     * Можно переопределить в подклассе.
     */
    protected int measureDockContentHeightPx(int widthPx) {
        // The default ignores widthPx and returns the default dock height converted to pixels.
        return (int) dp(getDefaultDockHeightDp());
    }

    /**
     * Якорь по умолчанию при первом создании (true = у TOP).
     */
    protected boolean getDefaultDockTop() {
        return true;
    }

    // ===== Общая логика touch =====

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a morph runs, every event is consumed so gestures cannot fight the animator over
        // position and size.
        if (isMorphing) return true; // Блокируем во время анимации
        
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return handleTouchDown(event);
                
            case MotionEvent.ACTION_MOVE:
                return handleTouchMove(event);
                
            case MotionEvent.ACTION_UP:
                return handleTouchUp(event);
                
            case MotionEvent.ACTION_POINTER_DOWN:
                return handlePointerDown(event);
                
            case MotionEvent.ACTION_POINTER_UP:
                return handlePointerUp(event);
        }
        return super.onTouchEvent(event);
    }
    
    private boolean handleTouchDown(MotionEvent event) {
        float y = event.getY();
        
        // Проверяем попали ли в ручку
        if (isDocked) {
            // The 24 dp handle sits on the edge facing the screen centre: the bottom edge for a
            // top dock and the top edge for a bottom dock.
            float handleZone = dp(24);
            if (dockTop) {
                if (y > getHeight() - handleZone) {
                    resizingDock = true;
                    lastTouchY = event.getRawY();
                    return true;
                }
            } else {
                if (y < handleZone) {
                    resizingDock = true;
                    lastTouchY = event.getRawY();
                    return true;
                }
            }
            
            // Undock при drag из дока
            float newX = event.getRawX() - dp(CIRCLE_SIZE_DP) / 2;
            // The circle is centred under the finger: at 120 dp and density 2 it is 240 px, so a
            // press at raw (500, 700) places its corner at (380, 580).
            float newY = event.getRawY() - dp(CIRCLE_SIZE_DP) / 2;
            
            // Clamping в пределах родителя
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                // Clamping keeps the whole circle inside the parent.
                newX = Math.max(0, Math.min(newX, parent.getWidth() - dp(CIRCLE_SIZE_DP)));
                newY = Math.max(0, Math.min(newY, parent.getHeight() - dp(CIRCLE_SIZE_DP)));
            }
            
            setDocked(false, dockTop, newX, newY);
            dragging = true;
            // Offsets are taken from the target position, so once the morph ends and moves are
            // delivered again the circle stays centred on the finger.
            dX = newX - event.getRawX();
            dY = newY - event.getRawY();
            return true;
        }
        
        // The drag offsets come from the current position of the view.
        dragging = true;
        dX = getX() - event.getRawX();
        dY = getY() - event.getRawY();
        return true;
    }
    
    private boolean handleTouchMove(MotionEvent event) {
        // Resize дока
        if (resizingDock) {
            handleDockResize(event);
            return true;
        }
        
        // Multi-touch scaling
        if (event.getPointerCount() == 2 && initialDistance > 0) {
            float currentDistance = getDistance(event);
            float scale = currentDistance / initialDistance;
            scaleFactor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, initialScale * scale));
            // requestLayout makes onMeasure recompute the circle size from the new scaleFactor.
            requestLayout();
            return true;
        }
        
        // Drag
        if (dragging) {
            float newX = event.getRawX() + dX;
            float newY = event.getRawY() + dY;
            
            // Clamping в пределах родителя
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                // Clamping uses the view's current size, so the circle cannot leave the parent.
                newX = Math.max(0, Math.min(newX, parent.getWidth() - getWidth()));
                newY = Math.max(0, Math.min(newY, parent.getHeight() - getHeight()));
            }
            
            setX(newX);
            setY(newY);
            
            // Проверяем docking при drag
            checkDocking(event);
            return true;
        }
        
        return false;
    }
    
    private boolean handleTouchUp(MotionEvent event) {
        if (resizingDock) {
            resizingDock = false;
            return true;
        }
        
        if (dragging) {
            dragging = false;
            // Docking happens only if the last move event armed a target in checkDocking.
            if (shouldDock(event)) {
                performDocking(event);
            }
            return true;
        }
        
        return false;
    }
    
    private boolean handlePointerDown(MotionEvent event) {
        // The count already includes the pointer going down, so a value of 2 means the second
        // finger just landed; a third finger does not reset the baseline.
        if (event.getPointerCount() == 2) {
            initialDistance = getDistance(event);
            initialScale = scaleFactor;
        }
        return true;
    }
    
    private boolean handlePointerUp(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            initialDistance = 0;
        }
        return true;
    }

    private void handleDockResize(MotionEvent event) {
        // The delta is incremental since the previous event, so lastTouchY is advanced on every
        // move.
        float deltaY = event.getRawY() - lastTouchY;
        lastTouchY = event.getRawY();
        
        // A dockHeightPx of 0 means the default height, so the first resize starts from it.
        int currentHeight = dockHeightPx > 0 ? dockHeightPx : (int) dp(getDefaultDockHeightDp());
        int newHeight;

        // A top dock grows when dragged down and a bottom dock when dragged up: a 160 px bottom
        // dock with the finger moving 20 px up gets delta -20 and becomes 180 px.
        if (dockTop) {
            newHeight = currentHeight + (int) deltaY;
        } else {
            newHeight = currentHeight - (int) deltaY;
        }
        
        // Clamping
        int minHeight = (int) dp(40);
        // The height is kept between 40 dp and half the parent height.
        int maxHeight = ((ViewGroup) getParent()).getHeight() / 2;
        newHeight = Math.max(minHeight, Math.min(newHeight, maxHeight));
        
        // Updates are skipped when the clamped height is unchanged, which avoids layout passes and
        // listener calls at the limits.
        if (newHeight != currentHeight) {
            dockHeightPx = newHeight;
            
            // Обновляем layout params — common padding здесь.
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Padding is added because dockHeightPx holds only the content height.
            lp.height = getPaddingTop() + newHeight + getPaddingBottom();
            setLayoutParams(lp);
            
            // Подгоняем позицию чтобы док не уезжал
            if (dockTop) {
                setY(0);
            } else {
                // A bottom dock keeps its bottom edge on the parent's bottom edge as it grows
                // upward.
                float newY = ((ViewGroup) getParent()).getHeight() - lp.height;
                setY(newY);
            }
            
            // Репозиционируем соседние доки
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                repositionAllDockedWidgets(parent);
            }
            
            if (dockResizeListener != null) {
                // The listener receives the content height without padding.
                dockResizeListener.onDockResize(newHeight);
            }
        }
    }
    
    private void checkDocking(MotionEvent event) {
        // The raw screen Y is compared with the parent's height.
        float screenHeight = ((ViewGroup) getParent()).getHeight();
        float y = event.getRawY();
        
        float dockThreshold = dp(100);
        
        // With density 2 the threshold is 200 px; in a 2000 px parent, Y 150 arms the top, 1900
        // arms the bottom and 1000 disarms. Only the non-null state matters to shouldDock.
        if (y < dockThreshold) {
            targetDragX = 0f;
            targetDragY = 0f;
        } else if (y > screenHeight - dockThreshold) {
            targetDragX = 0f;
            targetDragY = screenHeight - getHeight();
        } else {
            targetDragX = null;
            targetDragY = null;
        }
    }
    
    private boolean shouldDock(MotionEvent event) {
        return targetDragX != null && targetDragY != null;
    }
    
    private void performDocking(MotionEvent event) {
        float screenHeight = ((ViewGroup) getParent()).getHeight();
        float y = event.getRawY();
        // The side is chosen by which half the release point lies in, independently of which edge
        // was armed.
        boolean dockToTop = y < screenHeight / 2;

        dockHeightPx = 0; // новая полоса = контент по умолчанию

        float targetY = dockToTop ? 0 : screenHeight - dp(getDefaultDockHeightDp());

        setDocked(true, dockToTop, 0, targetY);
    }
    
    private float getDistance(MotionEvent event) {
        // With fewer than two pointers this returns 0, and an initialDistance of 0 disables the
        // pinch branch in handleTouchMove.
        if (event.getPointerCount() < 2) return 0;
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // Drag docking threshold tracking
    protected Float targetDragX = null;
    protected Float targetDragY = null;

    // Morph animation
    protected ValueAnimator morphAnimator;
    protected boolean isMorphing = false;
    protected float morphProgress = 0f;

    // ===== onMeasure =====

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isMorphing) {
            // During a morph the animator sets the layout width and height every frame, so
            // measurement simply accepts the spec size.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            return;
        }
        if (isDocked) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // A user-resized height wins; otherwise the subclass measures its content for this
            // width.
            int contentH = dockHeightPx > 0 ? dockHeightPx : measureDockContentHeightPx(width);
            int desiredHeight = getPaddingTop() + contentH + getPaddingBottom();
            setMeasuredDimension(width, desiredHeight);
        } else {
            // At 120 dp, density 2 and scale 1.5 the circle is 360 px square.
            int size = (int) (dp(CIRCLE_SIZE_DP) * scaleFactor);
            setMeasuredDimension(size, size);
        }
    }

    // ===== Абстрактные методы =====
    
    /** Отрисовка содержимого док-панели. */
    protected abstract void onDrawDock(Canvas canvas);
    
    /** Отрисовка содержимого круглого режима. */
    protected abstract void onDrawCircle(Canvas canvas);

    // ===== Отрисовка =====

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isDocked) {
            onDrawDock(canvas);
        } else {
            onDrawCircle(canvas);
        }
    }

    // ===== Публичные методы =====

    public void setDocked(boolean docked, boolean top) {
        // The current position is kept as the target; when docking, setDocked replaces it with the
        // stacked dock position.
        setDocked(docked, top, getX(), getY());
    }
    
    public void setDocked(boolean docked, boolean top, float targetX, float targetY) {
        // This is a no-op only when both mode and side match, so moving a docked strip to the
        // other side still animates.
        if (isDocked == docked && dockTop == top) return;

        dockTop = top;

        // cancel() also invokes the old animation's end listener, which applies its final layout
        // params and position and clears isMorphing before the new start values are read.
        if (morphAnimator != null && morphAnimator.isRunning()) {
            morphAnimator.cancel();
        }

        // morphProgress runs from 0 for the strip to 1 for the circle; starting from the current
        // value lets an interrupted morph continue smoothly.
        final float startMorph = morphProgress;
        final float endMorph = docked ? 0f : 1f;

        final int startW = getWidth();
        final int startH = getHeight();

        final ViewGroup parent = (ViewGroup) getParent();
        final int parentWidth = parent.getWidth();
        // The morph targets the default dock height, not a previously resized height.
        final int dockH = (int) dp(getDefaultDockHeightDp());
        final int circleSize = (int) dp(CIRCLE_SIZE_DP);

        int endW = docked ? parentWidth : circleSize;
        int endH = docked ? dockH : circleSize;

        float startX = getX();
        float startY = getY();
        float finalEndX = targetX;
        float finalEndY = targetY;

        if (docked) {
            finalEndX = 0;
            finalEndY = calculateDockPosition(top);
        } else {
            dockHeightPx = 0;
        }

        // The lambda and the listener need effectively final copies of these locals.
        final int capturedEndW = endW;
        final int capturedEndH = endH;
        final float capturedEndX = finalEndX;
        final float capturedEndY = finalEndY;
        final float capturedEndMorph = endMorph;

        morphAnimator = ValueAnimator.ofFloat(0f, 1f);
        morphAnimator.setDuration(350);
        morphAnimator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            morphProgress = startMorph + (endMorph - startMorph) * t;

            // Size interpolates linearly: from 1080 to 240 px wide, t = 0.5 gives 660.
            int w = (int) (startW + (capturedEndW - startW) * t);
            int h = (int) (startH + (capturedEndH - startH) * t);

            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = w;
            lp.height = h;
            setLayoutParams(lp);

            setX(startX + (capturedEndX - startX) * t);
            setY(startY + (capturedEndY - startY) * t);

            postInvalidateOnAnimation();
        });

        morphAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams lpEnd = getLayoutParams();
                if (docked) {
                    // After docking, MATCH_PARENT and WRAP_CONTENT hand sizing back to onMeasure,
                    // which uses dockHeightPx or the content height.
                    lpEnd.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lpEnd.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    setLayoutParams(lpEnd);
                    setX(capturedEndX);
                    setY(capturedEndY);
                } else {
                    lpEnd.width = capturedEndW;
                    lpEnd.height = capturedEndH;
                    setLayoutParams(lpEnd);
                    setX(capturedEndX);
                    setY(capturedEndY);
                }
                morphProgress = capturedEndMorph;
                postInvalidateOnAnimation();
                // Clearing the flag only at the end keeps touches blocked and the measure override
                // active for the whole animation.
                isMorphing = false;
            }
        });

        morphAnimator.start();

        // isDocked flips at the start, so onDraw renders the target mode throughout the morph and
        // siblings already see the new state.
        isDocked = docked;
        isMorphing = true;

        // The listener is notified when the morph starts, not when it finishes.
        if (dockStateChangeListener != null) {
            dockStateChangeListener.onDockStateChanged(docked, dockTop);
        }
    }
    
    public boolean isDocked() {
        return isDocked;
    }
    
    public boolean isDockTop() {
        return dockTop;
    }

    protected boolean isMorphing() {
        return isMorphing;
    }
    
    public void setOnDockResizeListener(OnDockResizeListener listener) {
        this.dockResizeListener = listener;
    }
    
    public void setOnDockStateChangeListener(OnDockStateChangeListener listener) {
        this.dockStateChangeListener = listener;
    }

    // ===== Helpers =====
    
    protected float dp(float dp) {
        // Converts dp to pixels by display density: 24 dp at density 2.75 is 66 px.
        return dp * getResources().getDisplayMetrics().density;
    }
    
    /**
     * Рассчитывает позицию дока с учётом существующих доков.
     * Если на нужной стороне уже есть док, размещает над ним/под ним.
     */
    protected float calculateDockPosition(boolean dockTop) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return 0;
        
        int dockHeight = (int) dp(getDefaultDockHeightDp());
        float baseY;
        
        if (dockTop) {
            baseY = 0;
            // Ищем док сверху
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child == this) continue;
                if (!(child instanceof BaseDockWidget)) continue;
                BaseDockWidget other = (BaseDockWidget) child;
                if (!other.isDocked() || !other.isDockTop()) continue;
                
                // Если док уже есть сверху, размещаем под ним
                baseY = other.getY() + other.getHeight();
                break;
            }
        } else {
            baseY = parent.getHeight() - dockHeight;
            // Ищем док снизу
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child == this) continue;
                if (!(child instanceof BaseDockWidget)) continue;
                BaseDockWidget other = (BaseDockWidget) child;
                if (!other.isDocked() || other.isDockTop()) continue;
                
                // Если док уже есть снизу, размещаем над ним
                baseY = other.getY() - dockHeight;
                break;
            }
        }
        
        return baseY;
    }
    
    /**
     * Перепозиционирует все доки при изменении layout.
     */
    public static void repositionAllDockedWidgets(ViewGroup parent) {
        if (parent == null) return;
        
        // Сбрасываем смещения у доков, которые не анимируются
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof BaseDockWidget) {
                BaseDockWidget bdw = (BaseDockWidget) child;
                // Morphing widgets are skipped so their animated X/Y are not overwritten. A dock on
                // the side opposite its layout keeps its Y offset, which is its only hold there.
                if (bdw.isDocked() && !bdw.isMorphing) {
                    bdw.setTranslationX(0);
                    if (bdw.isDockTop() == bdw.getDefaultDockTop()) bdw.setTranslationY(0);
                }
            }
        }
        
        // requestLayout lets the parent lay out the docks again with the reset translations.
        parent.requestLayout();
    }
}
