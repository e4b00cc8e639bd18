/*
 * Stand-in for the design support library's FloatingActionButton, which no registry reachable
 * here serves. Like the real one it is an ImageButton; it holds only what this library uses.
 */
package android.support.design.widget;

import android.content.Context;
import android.widget.ImageButton;

/**
 * フローティングアクションボタン(デザインサポートライブラリの代替)
 */
public class FloatingActionButton extends ImageButton {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public FloatingActionButton(Context context) {
        super(context);
    }
}
