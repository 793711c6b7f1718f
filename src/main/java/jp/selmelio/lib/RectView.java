/*
 * Draws a light-gray antialiased outline rectangle inset by 2 from each edge of a w by h area,
 * passing each coordinate through the shared SystemController instance's v2r.
 */
package jp.selmelio.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import jp.co.seltazo.html5app.common.SystemController;

public class RectView extends View {
	int _w,_h;
	SystemController _sys;
	
    public RectView(Context context, int w, int h) {
        super(context);

        _w = w;
        _h = h;

        setFocusable(false);
	
        _sys = SystemController.getInstance();
    }

 
    // Viewの描画処理
    @Override
    protected void onDraw(Canvas canvas) {
        // 親クラスのメソッド呼び出し
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // 枠線の矩形を描画
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        // With w=100 and h=50 the corners are v2r(2), v2r(2) and v2r(98), v2r(48).
        canvas.drawRect(_sys.v2r(2),_sys.v2r(2),_sys.v2r(_w-2), _sys.v2r(_h-2), paint);
    }
}
