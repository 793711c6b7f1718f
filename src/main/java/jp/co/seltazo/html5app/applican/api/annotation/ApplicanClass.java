package jp.co.seltazo.html5app.applican.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ApplicanJS APIのクラスに付ける注釈
 * APIのクラス名をつける
 * @param value クラス名
 */
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ApplicanClass{
	/**
	 * RUNTIME retention keeps this readable by reflection while the app runs; value is the API
	 * class name.
	 */
	String value();
}
