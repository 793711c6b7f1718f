package jp.co.seltazo.html5app.applican.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ApplicanJS APIのメソッドに付ける注釈
 * APIのメソッド名をつける
 * @param value メソッド名
 */
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ApplicanMethod{
	/**
	 * RUNTIME retention keeps this readable by reflection while the app runs; value is the API
	 * method name.
	 */
	String value();
}
