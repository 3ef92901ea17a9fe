// Stand-in for card-stack-view's com.yuyakaido.android.cardstackview.Direction: the directions the
// app swipes cards in.
package com.yuyakaido.android.cardstackview;

public enum Direction {
    Left,
    Right
}
