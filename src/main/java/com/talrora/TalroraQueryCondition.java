package com.talrora;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * クエリ実行時の検索条件を指定するクラス
 * <p>
 * 検索を行う際はこのクラスのオブジェクトを使い、各種メソッドで条件を追加してください。
 */
public class TalroraQueryCondition {

	/** 'exist'句リスト */
	private HashMap<String, Object>  existList = new HashMap<String, Object>();
	/** '='比較句リスト */
	private HashMap<String, Object>  equalList = new HashMap<String, Object>();
	/** '!='比較句リスト */
	private HashMap<String, Object>  notEqualList = new HashMap<String, Object>();
	/** 'is'比較句リスト */
	private HashMap<String, Boolean> isList = new HashMap<String, Boolean>();
	/** 'isn'比較句リスト */
	private HashMap<String, Boolean> isnList = new HashMap<String, Boolean>();
	/** '<'比較句リスト */
	private HashMap<String, Object> lessThanList = new HashMap<String, Object>();
	/** '<='比較句リスト */
	private HashMap<String, Object> lessThanEqualList = new HashMap<String, Object>();
	/** '>'比較句リスト */
	private HashMap<String, Object> greaterThanList = new HashMap<String, Object>();
	/** '>='比較句リスト */
	private HashMap<String, Object> greaterThanEqualList = new HashMap<String, Object>();
	/**	'Start With'比較句リスト */
	private HashMap<String, String> startWithList = new HashMap<String, String>();
	/**	'Not Start With'比較句リスト */
	private HashMap<String, String> notStartWithList = new HashMap<String, String>();
	/** 'in'句リスト */
	private HashMap<String, List<Object>> inList = new HashMap<String, List<Object>>();
	/** 'with_in_circle'句リスト */
	private HashMap<String, Float> withInCircleList = new HashMap<String, Float>();
	/** 'with_in_box'句リスト */
	private HashMap<String, Float> withInBoxList = new HashMap<String, Float>();
	/** 'with_in_polygon'句リスト */
	private HashMap<String, Object> withInPolygonList = new HashMap<String, Object>();

	/**
	 * 'exist'句を追加する
	 * <p>
	 * 'exist'句を追加する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param exist trueの場合はカラムが存在するかを、falseの場合はカラムが存在しないかを指定する。
	 */
	public void exist(String column, boolean exist) {
		// The flag is stored as the string "1" or "0", not an Integer, so makeUrl writes it
		// without the "n" suffix, e.g. "col.exist.1;".
		String value = exist ? "1" : "0";
		existList.put(column, value);
	}

	/**
	 * '='比較句を追加する
	 * <p>
	 * '='比較句を追加する。<br>
	 * カラムの値が指定された値と等しいものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の値(文字列、整数、またはISO8601形式で記述された日付のString)
	 */
	public void equal(String column, Object value) {
		// Each clause map is keyed by column, so a second call on the same column replaces the
		// first value. A null value is kept here but dropped later by makeUrl.
		equalList.put(column, value);
	}

	/**
	 * '!='比較句を追加する
	 * <p>
	 * '!='比較句を追加する。<br>
	 * カラムの値が指定された値と等しくないものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の値(文字列、整数、またはISO8601形式で記述された日付のString)
	 */
	public void notEqual(String column, Object value) {
		notEqualList.put(column, value);
	}

	/**
	 * 'is'比較句を追加する
	 * <p>
	 * 'is'比較句を追加する。<br>
	 * カラムが指定された値とis(真偽値)であるものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象(真偽値)
	 */
	public void is(String column, Boolean value) {
		// A null Boolean is accepted here, but toString skips that entry.
		isList.put(column, value);
	}

	/**
	 * 'isn'比較句を追加する
	 * <p>
	 * 'isn'比較句を追加する。<br>
	 * カラムが指定された値とis(真偽値)でないものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象(真偽値)
	 */
	public void isn(String column, Boolean value) {
		isnList.put(column, value);
	}

	/**
	 * '<'比較句を追加する
	 * <p>
	 * '<'比較句を追加する。<br>
	 * カラムの値が指定された値より小さいものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の値(文字列、整数、またはISO8601形式で記述された日付のString)
	 */
	public void lessThan(String column, Object value) {
		lessThanList.put(column, value);
	}

	/**
	 * '<='比較句を追加する
	 * <p>
	 * '<='比較句を追加する。<br>
	 * カラムの値が指定された値以下のものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の値(文字列、整数、またはISO8601形式で記述された日付のString)
	 */
	public void lessThanEqual(String column, Object value) {
		lessThanEqualList.put(column, value);
	}

	/**
	 * '>'比較句を追加する
	 * <p>
	 * '>'比較句を追加する。<br>
	 * カラムの値が指定された値より大きいものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の値(文字列、整数、またはISO8601形式で記述された日付のString)
	 */
	public void greaterThan(String column, Object value) {
		greaterThanList.put(column, value);
	}

	/**
	 * '>='比較句を追加する
	 * <p>
	 * '>='比較句を追加する。<br>
	 * カラムの値が指定された値以上のものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の値(文字列、整数、またはISO8601形式で記述された日付のString)
	 */
	public void greaterThanEqual(String column, Object value) {
		greaterThanEqualList.put(column, value);
	}

	/**
	 * 'Start With'比較句を追加する
	 * <p>
	 * 'Start With'比較句を追加する。<br>
	 * カラムの値が指定された文字列で始まるものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の文字列
	 */
	public void startWith(String column, String value) {
		// A null or empty prefix is stored but produces no clause, because toString checks
		// isEmpty. The prefix is appended as given, without escaping.
		startWithList.put(column, value);
	}

	/**
	 * 'Not Start With'比較句を追加する
	 * <p>
	 * 'Not Start With'比較句を追加する。<br>
	 * カラムの値が指定された文字列で始まらないものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の文字列
	 */
	public void notStartWith(String column, String value) {
		notStartWithList.put(column, value);
	}

	/**
	 * 'in'句を追加する
	 * <p>
	 * 'in'句を追加する。<br>
	 * カラムの値が指定された値に含まれるものを検索する。<br>
	 * </p>
	 * @param column 検索句のカラム名
	 * @param value 比較対象の値のListオブジェクト(文字列、整数、またはISO8601形式で記述された日付のString)
	 */
	public void in(String column, List<Object> value) {
		// The caller's list is stored by reference, so later changes to it appear in the next
		// toString.
		inList.put(column, value);
	}

	/**
	 * 'with_in_circle'句を追加する
	 * <p>
	 * 'with_in_circle'句を追加する。<br>
	 * カラムの緯度経度の値が指定された緯度経度を中心とする円周内であるものを検索する。<br>
	 * </p>
	 * @param longitude 経度
	 * @param latitude 緯度
	 * @param radius 半径
	 */
	public void withInCircle(float longitude, float latitude, float radius) {
		// The keys are fixed, so a second withInCircle call overwrites the first circle. In
		// toString the circle always applies to the "_coord" column.
		withInCircleList.put("longitude", longitude);
		withInCircleList.put("latitude", latitude);
		withInCircleList.put("radius", radius);
	}

	/**
	 * 'with_in_box'句を追加する
	 * <p>
	 * 'with_in_box'句を追加する。<br>
	 * カラムの緯度経度の値が指定された緯度経度を角とする四角形内であるものを検索する。<br>
	 * </p>
	 * @param longitudeA 地点A経度
	 * @param latitudeA 地点A緯度
	 * @param longitudeB 地点B経度
	 * @param latitudeB 地点B緯度
	 */
	public void withInBox(float longitudeA, float latitudeA, float longitudeB, float latitudeB) {
		// The keys are fixed, so only one box per instance is kept. The last call wins.
		withInBoxList.put("longitudeA", longitudeA);
		withInBoxList.put("latitudeA", latitudeA);
		withInBoxList.put("longitudeB", longitudeB);
		withInBoxList.put("latitudeB", latitudeB);
	}

	/**
	 * 'with_in_polygon'句を追加する
	 * <p>
	 * 'with_in_polygon'句を追加する。<br>
	 * カラムの緯度経度の値が指定された緯度経度を頂点とする多角形内であるものを検索する。<br>
	 * </p>
	 * @param longitude 各頂点の経度のリスト
	 * @param latitude 各頂点の緯度のリスト
	 */
	public void withInPolygon(List<Float> longitude, List<Float> latitude) {
		// The lists are paired by index: vertex i is (longitude.get(i), latitude.get(i)). Only the
		// last polygon set is kept.
		withInPolygonList.put("longitude", longitude);
		withInPolygonList.put("latitude", latitude);
	}

	/**
	 * クエリのwhere句に渡すための文字列を作成する
	 * <p>
	 * 同じカラムに同じ比較句を複数指定した場合は、最後に追加したものが使用される。<br>
	 * </p>
	 * @see TalroraQueryCondition
	 */
	@Override
	public String toString() {
		// Clauses are emitted grouped by clause type in a fixed order, not in call order. Within
		// one type the order follows HashMap iteration and is unspecified. Example: equal("age",
		// 20) and startWith("name", "Ab") give "-;age.eq.20n;name.sw.Ab;".
		StringBuilder whereBuilder = new StringBuilder();
		// 自データを指定
		whereBuilder.append("-;");
		
		// 'exist'句を追加
		String parameter = null;
		for (Entry<String, Object> entry : existList.entrySet()) {
			parameter = makeUrl("exist", entry.getKey(), entry.getValue());
			if (parameter != null)  whereBuilder.append(parameter);
		}
		// '='比較句を追加
		for (Entry<String, Object> entry : equalList.entrySet()) {
			parameter = makeUrl("eq", entry.getKey(), entry.getValue());
			if (parameter != null)	 whereBuilder.append(parameter);
		}
		// '!='比較句を追加
		for (Entry<String, Object> entry : notEqualList.entrySet()) {
			parameter = makeUrl("neq", entry.getKey(), entry.getValue());
			if (parameter != null)	 whereBuilder.append(parameter);
		}
		// 'is'比較句を追加
		for (Entry<String, Boolean> entry : isList.entrySet()) {
			// is and isn bypass makeUrl, so the Boolean is written as "true" or "false" with no
			// suffix, e.g. "flag.is.true;".
			if (entry.getValue() != null)	whereBuilder.append(entry.getKey() + ".is." + entry.getValue().toString() + ";");
		}
		// 'isn'比較句を追加
		for (Entry<String, Boolean> entry : isnList.entrySet()) {
			if (entry.getValue() != null)	whereBuilder.append(entry.getKey() + ".isn." + entry.getValue().toString() + ";");
		}
		// '<'比較句を追加
		for (Entry<String, Object> entry : lessThanList.entrySet()) {
			parameter = makeUrl("lt", entry.getKey(), entry.getValue());
			if (parameter != null)	 whereBuilder.append(parameter);
		}
		// '<='比較句を追加
		for (Entry<String, Object> entry : lessThanEqualList.entrySet()) {
			parameter = makeUrl("lte", entry.getKey(), entry.getValue());
			if (parameter != null)	 whereBuilder.append(parameter);
		}
		// '>'比較句を追加
		for (Entry<String, Object> entry : greaterThanList.entrySet()) {
			parameter = makeUrl("gt", entry.getKey(), entry.getValue());
			if (parameter != null)	 whereBuilder.append(parameter);
		}
		// '>='比較句を追加
		for (Entry<String, Object> entry : greaterThanEqualList.entrySet()) {
			parameter = makeUrl("gte", entry.getKey(), entry.getValue());
			if (parameter != null)	 whereBuilder.append(parameter);
		}
		// 'Start With'比較句を追加
		for (Entry<String, String> entry : startWithList.entrySet()) {
			if (!isEmpty(entry.getValue()))	whereBuilder.append(entry.getKey() + ".sw." + entry.getValue() + ";");
		}
		// 'Not Start With'比較句を追加
		for (Entry<String, String> entry : notStartWithList.entrySet()) {
			if (!isEmpty(entry.getValue()))	whereBuilder.append(entry.getKey() + ".nsw." + entry.getValue() + ";");
		}
		// 'in'句を追加
		parameter = null;
		Iterator<Object> it = null;
		for (Entry<String, List<Object>> entry : inList.entrySet()) {
			// Values are joined with "," and the clause ends with ";". Null values are skipped.
			// Integer elements get the "n" suffix, e.g. [1, "a"] gives "col.in.1n,a;".
			whereBuilder.append(entry.getKey()+".in.");
			it = entry.getValue().iterator();
			String separator = "";
			while (it.hasNext()) {
				parameter = makeParameter(it.next());
				if (parameter == null)	continue;
				whereBuilder.append(separator).append(parameter);
				separator = ",";
			}
			whereBuilder.append(";");
		}
		// 'with_in_circle'句を追加
		if (withInCircleList.size() > 0) {
			// Floats are concatenated through their string form, e.g. withInCircle(139.7f, 35.6f,
			// 1.0f) gives "_coord.wic.139.7,35.6,1.0;".
			whereBuilder.append("_coord.wic." + withInCircleList.get("longitude") + "," + withInCircleList.get("latitude") + "," + withInCircleList.get("radius") + ";");
		}
		// 'with_in_box'句を追加
		if (withInBoxList.size() > 0) {
			// Corner A is written first, then corner B, with longitude before latitude in each.
			whereBuilder.append("_coord.wib." + withInBoxList.get("longitudeA") + "," + withInBoxList.get("latitudeA")
								 + "," + withInBoxList.get("longitudeB") + "," + withInBoxList.get("latitudeB") + ";");
		}
		// 'with_in_polygon'句を追加
		List<Float> longitudes = (List<Float>)withInPolygonList.get("longitude");
		List<Float> latitudes = (List<Float>)withInPolygonList.get("latitude");
		// The polygon clause is written only when withInPolygon has set both lists. A vertex with
		// a null longitude or latitude is skipped. Example: lon [1,2], lat [3,4] gives
		// "_coord.wip.1.0,3.0,2.0,4.0;".
		if ( (longitudes != null) &&  (latitudes != null) ) {
			// The prefix goes before the first vertex written; with no vertex the clause is left out.
			String separator = "_coord.wip.";
			// The loop length comes from longitudes, so latitudes needs at least as many entries
			// for get(i).
			for (int i=0; i<longitudes.size(); i++) {
				if ( (longitudes.get(i)!= null) && (latitudes.get(i) != null) ) {
					whereBuilder.append(separator + longitudes.get(i) + "," +  latitudes.get(i));
					separator = ",";
				}
			}
			if (separator.equals(","))	whereBuilder.append(";");
		}

		return whereBuilder.toString();
	}

	/**
	 * Empty文字列もしくはnullかどうかを判定する
	 * @param str 判定する文字列
	 * @return Empty文字列もしくはnullの場合はtrue,そうでない場合はfalseを返す
	 */
	static boolean isEmpty(String str) {

		// Only null and zero length count as empty. A whitespace-only string is not empty.
		if (str == null)
			return true;

		if (str.length() == 0)
			return true;

		return false;
	}

	/**
	 * SQL Where句のURL部分を作成する
	 * <p>
	 * TalroraQueryConditionのtoStringで使用される。<br>
	 * 対象の値の型毎にパラメータ作成を行う。
	 * </p>
	 * @param operate SQL Where句に設定する演算子
	 * @param column SQL Where句に設定するカラム名
	 * @param value SQL Where句に設定する検索値
	 * @return 整形したパラメータを返す。もし渡されたオブジェクトがnullの場合はnullを返す
	 * @see TalroraQueryCondition
	 */
	protected static String makeUrl(String operate, String column, Object value) {

		// A null return tells toString to skip the clause.
		if (value == null)	return null;

		String op = "";
		// With a null operator no dots are added, giving column + value + ";".
		if (operate != null)	op += "." + operate +".";

		// Only Integer gets the "n" suffix. Long, Float and other types are written like text:
		// ("gt", "age", 20) gives "age.gt.20n;", but 20L gives "age.gt.20;".
		if( value instanceof Integer){
			return column + op + value + "n;";
		} else {
			// Non-Integer values go through String.valueOf. Empty text returns null, so the clause
			// is dropped.
			if (!isEmpty(String.valueOf(value)))	return column + op + value + ";";
		}

		return null;
	}
	
	/**
	 * Inリスト作成用のパラメータを作成する
	 * @param value 変換するオブジェクト
	 * @return 整形したパラメータを返す。もし渡されたオブジェクトがnullの場合はnullを返す
	 */
	protected static String makeParameter(Object value) {
		if (value == null)	return null;
		// Same typing rule as makeUrl, without column or operator: 5 gives "5n" and "a" gives "a".
		if( value instanceof Integer){
			return value + "n";
		} else {
			if (!isEmpty(String.valueOf(value)))	return String.valueOf(value);
		}
 
		return null;

	}

	
}
