package jp.co.seltazo.html5app.common;

import java.io.File;

/**
 * Android でのファイル操作処理に関するユーティリティクラス.
 *
 */
public final class FileUtility {

	/** タグ. */
	private static final String TAG = "FileUtility";
	/** デバッグモード設定. */
	private static final boolean DEBUG = false;

	/**
	 * 指定したディレクトリ及び
	 * ディレクトリ内の全ての配下ファイル・ディレクトリを再帰的に削除します.
	 *
	 * @param target 削除処理対象のディレクトリ
	 * @param isOnExit 削除実行タイミング、true の場合は作業ディレクトリを JVM 終了時に削除します
	 *
	 */
	public static void removeDirectory(final File target, final boolean isOnExit) {
		// A missing target is a no-op; a null target throws.
		if (!target.exists()) {
			return;
		}

		if (target.isDirectory()) {
			// 終了時の削除は登録の逆順に行われるため、ディレクトリを配下より先に登録する
			if (isOnExit) {
				deleteFile(target, isOnExit);
			}
			// ディレクトリの場合、配下のファイル・ディレクトリを再帰的に削除する
			final File[] list = target.listFiles();
			if (list != null) {
				for (final File file : list) {
					removeDirectory(file, isOnExit);
				}
			}
			if (!isOnExit) {
				deleteFile(target, isOnExit);
			}
		} else if (target.isFile()) {
			// ファイルの場合、そのまま引数を適用する
			deleteFile(target, isOnExit);
		}
	}

	/**
	 * 指定されたファイルシステム上のファイルまたはディレクトリを削除します.
	 *
	 * @param target 削除処理対象のファイル
	 * @param isOnExit 削除実行タイミング、true の場合は作業ディレクトリを JVM 終了時に削除します
	 *
	 */
	private static boolean deleteFile(final File target, final boolean isOnExit) {
		// Deferred deletion reports success at once, so the return value says nothing about what
		// happens at exit.
		if (isOnExit) {
			// 終了時に削除した場合、ディレクトリが空であることの確認をしていない
			// 通常は削除対象のファイル・ディレクトリが空であることの確認を行う

			target.deleteOnExit();
			return true;
		} else {
			// Returns false without throwing when the delete fails; removeDirectory ignores it.
			return target.delete();
		}
	}

}
