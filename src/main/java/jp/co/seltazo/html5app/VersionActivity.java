package jp.co.seltazo.html5app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.fenletia.jfw.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.seltazo.html5app.common.Conf;

public class VersionActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, after which window features can no longer be
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.version);

        TextView versionText                             = (TextView) findViewById(R.id.version_text);
        versionText.setText(Conf.APPLICAN_VER);

        TextView copyrightText                             = (TextView) findViewById(R.id.copyright_text);
        AssetManager assets = getResources().getAssets();
        BufferedReader br = null;
        StringBuilder builder = new StringBuilder();
        try {

            InputStream in = assets.open("text/copyright.txt");
            br = new BufferedReader(new InputStreamReader(in));

            String str;
            // readLine strips line endings, so each line gets a "\n" back; any non-empty text
            // therefore ends with a newline.
            while ((str = br.readLine()) != null) {
                builder.append(str).append("\n");
            }

        } catch (IOException e) {
            // show whatever was read before the failure
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        copyrightText.setText(builder.toString());
    }
}
