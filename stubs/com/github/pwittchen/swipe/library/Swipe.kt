// Stand-in for com.github.pwittchen:swipe, which no registry serves here: hands the detection on to
// the served swipe-rx2 (com.github.pwittchen.swipe.library.rx2) and adapts its listener to this one.
package com.github.pwittchen.swipe.library

import android.view.MotionEvent
import com.github.pwittchen.swipe.library.rx2.Swipe as DetectingSwipe
import com.github.pwittchen.swipe.library.rx2.SwipeListener as DetectingListener

interface SwipeListener {
    fun onSwipingLeft(event: MotionEvent)
    fun onSwipedLeft(event: MotionEvent)
    fun onSwipingRight(event: MotionEvent)
    fun onSwipedRight(event: MotionEvent)
    fun onSwipingUp(event: MotionEvent)
    fun onSwipedUp(event: MotionEvent)
    fun onSwipingDown(event: MotionEvent)
    fun onSwipedDown(event: MotionEvent)
}

class Swipe {
    private val swipe = DetectingSwipe()

    fun addListener(listener: SwipeListener) {
        swipe.setListener(object : DetectingListener {
            override fun onSwipingLeft(event: MotionEvent) = listener.onSwipingLeft(event)
            override fun onSwipedLeft(event: MotionEvent) = true.also { listener.onSwipedLeft(event) }
            override fun onSwipingRight(event: MotionEvent) = listener.onSwipingRight(event)
            override fun onSwipedRight(event: MotionEvent) = true.also { listener.onSwipedRight(event) }
            override fun onSwipingUp(event: MotionEvent) = listener.onSwipingUp(event)
            override fun onSwipedUp(event: MotionEvent) = true.also { listener.onSwipedUp(event) }
            override fun onSwipingDown(event: MotionEvent) = listener.onSwipingDown(event)
            override fun onSwipedDown(event: MotionEvent) = true.also { listener.onSwipedDown(event) }
        })
    }

    fun dispatchTouchEvent(event: MotionEvent): Boolean = swipe.dispatchTouchEvent(event)
}
