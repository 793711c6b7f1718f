package jp.co.seltazo.html5app.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @brief ホワイトリスト
 */
public final class Whitelist {

    /// カメラで取得しアルバムへ保存するAPI
    public static final String API_CAMERA_SAVETOPHOTOALBUM = "applican.camera.savetophotoalbum";
    
    /// file/directory/file systemのAPI
    public static final String API_DIRECTORYENTRY = "applican.directoryentry";
    public static final String API_DIRECTORYENTRY_COPYTO = "applican.directoryentry.copyto";
    public static final String API_DIRECTORYENTRY_GETDIRECTORY = "applican.directoryentry.getdirectory";
    public static final String API_DIRECTORYENTRY_GETFILE = "applican.directoryentry.getfile";
    public static final String API_DIRECTORYENTRY_MOVETO = "applican.directoryentry.moveto";
    public static final String API_DIRECTORYENTRY_REMOVE = "applican.directoryentry.remove";
    public static final String API_DIRECTORYREADER = "applican.directoryreader";
    public static final String API_FILEENTRY = "applican.fileentry";
    public static final String API_FILEENTRY_COPYTO = "applican.fileentry.copyto";
    public static final String API_FILEENTRY_MOVETO = "applican.fileentry.moveto";
    public static final String API_FILEENTRY_REMOVE = "applican.fileentry.remove";
    public static final String API_FILEREADER = "applican.filereader";
    public static final String API_FILETRANSFER_DOWNLOAD = "applican.filetransfer.download";
    public static final String API_FILETRANSFER_UPLOAD = "applican.filetransfer.upload";
    public static final String API_FILEWRITER = "applican.filewriter";
    
    /// bgm/seのAPI
    public static final String API_GAMESOUND_LOADBGM = "applican.gamesound.loadbgm";
    public static final String API_GAMESOUND_LOADSE = "applican.gamesound.loadse";
    
    /// httpのAPI
    public static final String API_HTTP_GET = "applican.http.get";
    public static final String API_HTTP_POST = "applican.http.post";
    
    /// アプリ起動系のAPI
    public static final String API_LAUNCHER_STARTAPPLICATION = "applican.launcher.startapplication";
    public static final String API_LAUNCHER_URLSCHEME = "applican.launcher.urlscheme";
    public static final String API_LAUNCHER_WEBVIEW = "applican.launcher.webview";
    
    /// ローカル通知
    public static final String API_LOCALNOTIFICATION_SCHEDULE = "applican.localnotification.schedule";
    
    /// メディア
    public static final String API_MEDIA = "applican.media";
    public static final String API_MEDIA_PLAY = "applican.media.play";
    public static final String API_MEDIA_STARTRECORD = "applican.media.startrecord";
    
    /// ユーティリティ
    public static final String API_UTILITIES_DOWNLOAD = "applican.utilities.download";
    public static final String API_UTILITIES_UNZIP = "applican.utilities.unzip";
    
    /// 動画
    public static final String API_VIDEO_PLAY = "applican.video.play";
    
    /// WebSocket
    public static final String API_WEBSOCKET_OPEN = "applican.websocket.open";
    
    /// URL scheme for API
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_APPLICAN = "applican-api://";
    /// URLスキーム APP_CACHE
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE = "app-cache://";
    /// URLスキーム APP_EXT_CACHE
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE = "app-ext-cache://";
    /// URLスキーム APP_EXT_FILE
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE = "app-ext-file://";
    /// URLスキーム APP_FILE
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_FILE = "app-file://";
    /// URLスキーム LOCAL
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_LOCAL = "local://";

    /// タグ：root
    private static final String APPLICAN_WHITELIST_ROOT_TAG = "applican-whitelist";
    /// タグ：allowed
    private static final String APPLICAN_WHITELIST_RULE_TAG = "allowed";
    /// タグ：rules
    private static final String APPLICAN_WHITELIST_RULES_TAG = "rules";
    /// 属性：scope
    private static final String APPLICAN_WHITELIST_SCOPE_ATTR = "scope";
    /// 属性：format
    private static final String APPLICAN_WHITELIST_FORMAT_ATTR = "format";
    /// 属性：api
    private static final String APPLICAN_WHITELIST_API_ATTR = "api";
    /// 属性：param
    private static final String APPLICAN_WHITELIST_PARAM_ATTR = "param";
    /// whitelist.xmlのパス
    private static final String APPLICAN_WHITELIST_URL = "/contents/web/whitelist.xml";

    /// スキーム：local
    private static final String SCHEME_LOCAL = "local";

    /// 属性値：scope - default
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_DEFAULT = "default";
    /// 属性値：scope - launch_url
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_URL = "launch_url";
    /// 属性値：scope - launch_browser
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_BROWSER = "launch_browser";
    /// 属性値：scope - launch_webview
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_WEBVIEW = "launch_webview";
    /// 属性値：scope - launch_tab
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_TAB = "launch_tab";
    /// 属性値：scope - urlscheme
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_URLSCHEME = "urlscheme";
    /// 属性値：scope - api
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_API = "api";

    /// 遷移可否判断：スコープ
    public enum WhitelistScope {
        SCOPE_DEFAULT,
        SCOPE_LAUNCH_URL,
        SCOPE_LAUNCH_BROWSER,
        SCOPE_LAUNCH_WEBVIEW,
        SCOPE_LAUNCH_TAB,
        SCOPE_URLSCHEME,
        SCOPE_API;

        @Override
        public String toString() {
            // Each constant prints as the same word the XML scope attribute uses, so a printed
            // scope can be read against the file; the default branch is never reached for the
            // seven constants.
            switch (this) {
                case SCOPE_DEFAULT:
                    return "default";
                case SCOPE_LAUNCH_URL:
                    return "launch_url";
                case SCOPE_LAUNCH_BROWSER:
                    return "launch_browser";
                case SCOPE_LAUNCH_WEBVIEW:
                    return "launch_webview";
                case SCOPE_LAUNCH_TAB:
                    return "launch_tab";
                case SCOPE_URLSCHEME:
                    return "urlscheme";
                case SCOPE_API:
                    return "api";
                default:
                    return "";
            }
        }
    }

    /// フォーマット
    private enum WhitelistFormat {
        /// ワイルドカード
        FORMAT_WILDCARDS,
        /// 正規表現
        FORMAT_REGEXP,
    }

    /// whitelist.xml 解析用ステージ
    private enum WhiteListXmlParsingStage {
        /**
         * One stage per nesting level: outside the root tag, inside the root, inside an allowed
         * directly under the root, inside rules, and inside an allowed within rules; each end tag
         * steps back exactly one level.
         */
        WHITELIST_XML_PARSING_STAGE_ROOT,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED
    }

    /// 遷移可否判断ルール
    private class WhitelistRule {
        /// スコープ
        private final WhitelistScope scope;
        /// 条件
        private final String condition;
        /// フォーマット
        private final WhitelistFormat format;
        // APIスコープ
        private final String apiScope;

        /**
         * API rule; apiScope is the lower-cased "api" or "api.param" key it is filed under, and
         * the pattern is converted to a regular expression here, once, so every later check only
         * runs a match.
         */
        WhitelistRule(final WhitelistScope scope, final String apiScope, final String url, final WhitelistFormat format) {
            this.scope = scope;
            this.apiScope = apiScope;
            this.condition = convertCondition(format, url);
            this.format = format;
        }

        /**
         * Non-API rule with no apiScope, so toString omits the api part.
         */
        WhitelistRule(final WhitelistScope scope, final String url, final WhitelistFormat format) {
            this.scope = scope;
            this.apiScope = null;
            this.condition = convertCondition(format, url);
            this.format = format;
        }

        @Override
        public String toString() {
            // An empty or null apiScope means a plain scope rule, which prints without the api
            // field.
            if (TextUtils.isEmpty(apiScope)) {
                return "scope=" + this.scope + ", condition=" + this.condition;
            } else {
                return "scope=" + this.scope + ", api=" + this.apiScope + ", condition=" + this.condition;
            }
        }

        /**
         * @brief 遷移可否を判断
         * @param[in] url 判断対象URL
         * @return 判断結果(true:許可 / false:拒否)
         */
        boolean isAllowed(final String url) {
            // reverseScheme passes null through, so a null URL reaches here and is refused by
            // every rule.
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (SCHEME_LOCAL.equalsIgnoreCase(scheme)
                    && WhitelistFormat.FORMAT_WILDCARDS == format) {
                return true;
            }

            // The URL is brought into the same upper-cased scheme and host form the pattern was
            // built from, and String.matches needs the whole URL to match, so a rule without a
            // trailing * does not allow extra path after it.
            final boolean result = hostnameToUpperCase(this.format, url).matches(this.condition);
            return result;
        }

        /**
         * @brief 遷移可否を判断
         * @param[in] api API名
         * @param[in] url 判断対象URL
         * @return 判断結果(true:許可 / false:拒否)
         */
        boolean isApiAllowed(final String api, final String url) {
            // The api argument is not consulted; the rule was already picked by its API key, so
            // the test is the same as isAllowed.
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (SCHEME_LOCAL.equalsIgnoreCase(scheme)
                    && WhitelistFormat.FORMAT_WILDCARDS == format) {
                return true;
            }

            final boolean result = hostnameToUpperCase(this.format, url).matches(this.condition);
            return result;
        }
    }

    /// URLスキーム LOCAL
    private Uri localUri;
    /// URLスキーム LOCAL
    private String localUriPath;
    /// URLスキーム APP_FILE
    private Uri appFileUri;
    /// URLスキーム APP_FILE
    private String appFileUriPath;
    /// URLスキーム APP_EXT_FILE
    private Uri appExtFileUri;
    /// URLスキーム APP_EXT_FILE
    private String appExtFileUriPath;
    /// URLスキーム APP_CACHE
    private Uri appCacheUri;
    /// URLスキーム APP_CACHE 用パス
    private String appCacheUriPath;
    /// URLスキーム APP_EXT_CACHE
    private Uri appExtCacheUri;
    /// URLスキーム APP_EXT_CACHE 用パス
    private String appExtCacheUriPath;
    /// スコープ
    private final HashMap<WhitelistScope, Vector<WhitelistRule>> scopes = new HashMap<WhitelistScope, Vector<WhitelistRule>>();
    // APIスコープ
    private final HashMap<String, Vector<WhitelistRule>> apiScopes = new HashMap<String, Vector<WhitelistRule>>();

    /**
     * Only the holder class builds the single instance; rules stay empty until one of the load
     * methods runs.
     */
    private Whitelist() {
    }

    /**
     * @brief whiteリストの読み込み
     */
    public final void load(final File internalRootDir) {
        // localUri is set only when the contents/web directory exists; otherwise any value from an
        // earlier load stays in place.
        if (internalRootDir != null) {
            final File webDir = new File(internalRootDir, "/contents/web/");
            if (webDir.exists() && webDir.isDirectory()) {
                this.localUri = Uri.fromFile(webDir);
                this.localUriPath = localUri.toString() + "/"; // NOT File.separator
            }
        }

        // Parsing always starts outside the root tag; tags before the root tag are passed over.
        WhiteListXmlParsingStage parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;

        // 状態をクリア
        this.scopes.clear();
        // Both maps are emptied before reading, so a reload replaces rules instead of adding to
        // them, and a missing file leaves no rules at all.
        this.apiScopes.clear();

        /* 解析中に利用するローカル変数 */
        String api = null;          // API
        // scope, api, named and format are carried from a rules or allowed start tag to the
        // matching end tag, where the rule is built from them.
        String named = null;        // API拡張子
        WhitelistScope scope = WhitelistScope.SCOPE_DEFAULT;           // スコープ
        WhitelistFormat format = WhitelistFormat.FORMAT_WILDCARDS;    // フォーマット
        StringBuilder builder = null;                               // 文字列解析中のデータ

        // Kept outside the try so the finally block can close it whether parsing ends normally or
        // by exception.
        FileReader reader = null;
        try {
            XmlPullParser p = Xml.newPullParser();

            // ストリームをパーサーに与える
            reader = new FileReader(new File(internalRootDir, APPLICAN_WHITELIST_URL));
            // The reader for whitelist.xml under internalRootDir is opened on the line above; a
            // missing file throws FileNotFoundException, caught below.
            p.setInput(reader);

            // Pull loop: each event is handled by type until the end of the document, with the
            // stage variable recording where in the tree the parser is.
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                switch (e) {
                    case XmlPullParser.START_TAG:
                        {
                            // Tag names are trimmed and compared without case, so "Allowed" and
                            // "ALLOWED" both count.
                            final String name = p.getName().trim();
                            // Text is collected fresh from every start tag, so only the text after
                            // the last opening tag before an end tag becomes a rule pattern.
                            builder = new StringBuilder();
                            switch (parsingStage) {
                                case WHITELIST_XML_PARSING_STAGE_ROOT:
                                    {
                                        // Any other tag at the top level leaves the stage at root
                                        // and its contents are not read as rules.
                                        if (APPLICAN_WHITELIST_ROOT_TAG.equalsIgnoreCase(name)) {
                                            parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                        }
                                    }
                                    break;
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
                                    {
                                        // An allowed tag directly under the root always gets the
                                        // default scope and no API, whatever an earlier rules tag
                                        // set.
                                        if (APPLICAN_WHITELIST_RULE_TAG.equalsIgnoreCase(name)) {
                                            // allowed は, "format" 属性を持つ.
                                            scope = WhitelistScope.SCOPE_DEFAULT;
                                            format = getFormat(p);
                                            api = null;
                                            named = null;
                                            parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED;
                                        } else if (APPLICAN_WHITELIST_RULES_TAG.equalsIgnoreCase(name)) {
                                            // rules は, "scope" 属性を持つ.
                                            String s = p.getAttributeValue(null, APPLICAN_WHITELIST_SCOPE_ATTR);
                                            // A missing or unknown scope value is treated as
                                            // default, so a misspelt scope widens the default list
                                            // rather than causing an error.
                                            if (s == null) {
                                                // 省略はデフォルト
                                                scope = WhitelistScope.SCOPE_DEFAULT;
                                            } else if (APPLICAN_WHITELIST_SCOPE_VALUE_DEFAULT.equalsIgnoreCase(s)) {
                                                scope = WhitelistScope.SCOPE_DEFAULT;
                                            } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_URL.equalsIgnoreCase(s)) {
                                                scope = WhitelistScope.SCOPE_LAUNCH_URL;
                                            } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_BROWSER.equalsIgnoreCase(s)) {
                                                scope = WhitelistScope.SCOPE_LAUNCH_BROWSER;
                                            } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_WEBVIEW.equalsIgnoreCase(s)) {
                                                scope = WhitelistScope.SCOPE_LAUNCH_WEBVIEW;
                                            } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_TAB.equalsIgnoreCase(s)) {
                                                scope = WhitelistScope.SCOPE_LAUNCH_TAB;
                                            } else if (APPLICAN_WHITELIST_SCOPE_VALUE_URLSCHEME.equalsIgnoreCase(s)) {
                                                scope = WhitelistScope.SCOPE_URLSCHEME;
                                            } else if (APPLICAN_WHITELIST_SCOPE_VALUE_API.equalsIgnoreCase(s)) {
                                                scope = WhitelistScope.SCOPE_API;
                                            } else {
                                                scope = WhitelistScope.SCOPE_DEFAULT;
                                            }
                                            // Only the api scope reads the api and param
                                            // attributes; if api is missing, the rules of this
                                            // block go into the per-scope list under SCOPE_API
                                            // instead of the per-API map.
                                            if (WhitelistScope.SCOPE_API == scope) {
                                                api = p.getAttributeValue(null, APPLICAN_WHITELIST_API_ATTR);
                                                named = p.getAttributeValue(null, APPLICAN_WHITELIST_PARAM_ATTR);
                                            } else {
                                                api = null;
                                                named = null;
                                            }
                                            parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES;
                                        }
                                    }
                                    break;
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES:
                                    {
                                        // Inside rules only allowed tags move the stage forward;
                                        // the scope and API set by the rules tag stay in force for
                                        // each allowed child.
                                        if (APPLICAN_WHITELIST_RULE_TAG.equalsIgnoreCase(name)) {
                                            format = getFormat(p);
                                            parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        {
                            final String text = p.getText();
                            if (text != null) {
                                // Text outside any tag, or after an end tag has cleared the
                                // builder, has nowhere to go and is dropped.
                                if (builder != null) {
                                    builder.append(text);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        {
                            // A null builder means this end tag closes a parent whose child
                            // already consumed the collected text, so no second rule is made from
                            // it.
                            if (builder != null) {
                                final String text = builder.toString();

                                switch (parsingStage) {
                                    case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED:
                                    case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                        {
                                            Vector<WhitelistRule> v;
                                            // The key is lower-cased with the default locale, the
                                            // same way isAllowedApiUrl builds its lookup key; for
                                            // example api "Foo" with param "Bar" is filed under
                                            // "foo.bar".
                                            if (WhitelistScope.SCOPE_API == scope && api != null) {
                                                final StringBuilder sb = new StringBuilder(api.toLowerCase(Locale.getDefault()));
                                                if (named != null) {
                                                    sb.append('.').append(named.toLowerCase(Locale.getDefault()));
                                                }
                                                final String apiScope = sb.toString();
                                                v = this.apiScopes.get(apiScope);
                                                if (v == null) {
                                                    v = new Vector<Whitelist.WhitelistRule>();
                                                    this.apiScopes.put(apiScope, v);
                                                }
                                                // Duplicate patterns are kept as separate rules;
                                                // lists only grow, and the first match during a
                                                // check wins.
                                                v.add(new WhitelistRule(scope, apiScope, text, format));
                                            } else {
                                                // Lists are created on first use, so a scope with no
                                                // allowed entries has no list and its checks fall
                                                // back to the default scope.
                                                v = this.scopes.get(scope);
                                                if (v == null) {
                                                    v = new Vector<WhitelistRule>();
                                                    this.scopes.put(scope, v);
                                                }
                                                v.add(new WhitelistRule(scope, text, format));
                                            }
                                        }
                                        break;
                                }
                                // 必ずクリアする.
                                builder = null;
                            }
                            // The stage steps back one level on every end tag, whatever its name,
                            // so nesting is tracked by depth rather than by matching tag names.
                            switch (parsingStage) {
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED:
                                    {
                                        parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES;
                                    }
                                    break;
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                    {
                                        parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                    }
                                    break;
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES:
                                    {
                                        parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                    }
                                    break;
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
                                    {
                                        parsingStage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
                                    }
                                    break;
                                case WHITELIST_XML_PARSING_STAGE_ROOT:
                                default:
                                    {
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }

        } catch (final FileNotFoundException e) {
            // whitelist.xml が無い場合はルール無しのまま
        } catch (final XmlPullParserException e) {
            // A malformed file stops parsing here, but rules read before the error stay in the
            // maps.
            Log.e("Error", "XML Pull parser error: " + e.getLocalizedMessage());
        } catch (final IOException e) {
            Log.e("Error", "IO error: " + e.getLocalizedMessage());
        } finally {
            // Closing errors are ignored because the rules are already in place by then.
            if (reader != null) try { reader.close(); } catch (final IOException ignore) {}
        }
    }

    /**
     * @brief whiteリストの読み込み
     */
    public final void load(final Context context, final File internalRootDir) {
        // Rules and localUri are loaded first; the four app directory prefixes are then cleared
        // and rebuilt so none survives from an earlier context.
        load(internalRootDir);
        this.appFileUri = null;
        this.appExtFileUri = null;
        this.appCacheUri = null;
        this.appExtCacheUri = null;
        this.appFileUriPath = null;
        this.appExtFileUriPath = null;
        this.appCacheUriPath = null;
        this.appExtCacheUriPath = null;
        // Without a context the app directory prefixes stay null, so reverseScheme rewrites only
        // URLs under the web contents directory.
        if (context != null) {
            File d;
            if ((d = context.getFilesDir()) != null) {
                this.appFileUri = Uri.fromFile(d);
                this.appFileUriPath = this.appFileUri.toString() + "/"; // NOT File.separator
            }
            // External directories can come back null, for example when shared storage is not
            // available; that prefix is then just not used.
            if ((d = context.getExternalFilesDir(null)) != null) {
                this.appExtFileUri = Uri.fromFile(d);
                this.appExtFileUriPath = this.appExtFileUri.toString() + "/"; // NOT File.separator
            }
            if ((d = context.getCacheDir()) != null) {
                this.appCacheUri = Uri.fromFile(d);
                this.appCacheUriPath = this.appCacheUri.toString() + "/"; // NOT File.separator
            }
            if ((d = context.getExternalCacheDir()) != null) {
                this.appExtCacheUri = Uri.fromFile(d);
                this.appExtCacheUriPath = this.appExtCacheUri.toString() + "/"; // NOT File.separator
            }
        }
    }

    /**
     * @brief 逆URLスキームを返す.
     */
    private String reverseScheme(final String url) {
        String u = url;
        if (u != null) {
            // Prefixes are tried in a fixed order and the first match wins, so if two directories
            // nest, the earlier prefix decides the scheme.
            if (this.localUriPath != null
                    && u.startsWith(this.localUriPath)) {
                u = SCHEME_LOCAL + "://" + u.substring(this.localUriPath.length());
            } else if (this.appFileUriPath != null
                    && u.startsWith(this.appFileUriPath)) {
                u = APPLICAN_WHITELIST_URI_SCHEME_APP_FILE + u.substring(this.appFileUriPath.length());
            } else if (this.appExtFileUriPath != null
                    && u.startsWith(this.appExtFileUriPath)) {
                u = APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE + u.substring(this.appExtFileUriPath.length());
            } else if (this.appCacheUriPath != null
                    && u.startsWith(this.appCacheUriPath)) {
                u = APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE + u.substring(this.appCacheUriPath.length());
            } else if (this.appExtCacheUriPath != null
                    && u.startsWith(this.appExtCacheUriPath)) {
                u = APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE + u.substring(this.appExtCacheUriPath.length());
            }
        }
        return u;
    }

    /**
     * @brief 遷移可否を判断
     * @param[in] url 判断対象URL
     * @param[in] scope 判断スコープ
     * @return 判断結果(true:許可 / false:拒否)
     */
    public boolean isAllowedUrl(final String url, final WhitelistScope scope) {
        final boolean result;
        // The API scope has its own lookup; with no API name it ends up at the SCOPE_API list,
        // then the default list.
        if (WhitelistScope.SCOPE_API == scope) {
            result = this.isAllowedApiUrl(url, null);
        } else {
            Vector<WhitelistRule> v = null;
            final String u = reverseScheme(url);
            // Fallback chain: the requested scope's list, then the default scope's list.
            v = v != null ? v : this.scopes.get(scope);
            v = v != null ? v : this.scopes.get(WhitelistScope.SCOPE_DEFAULT);
            // No list at all means the whitelist imposes no limit for this scope, which is also
            // the state when whitelist.xml is missing.
            if (v == null) {
                // 該当するルールが無い
                result = true;
            } else {
                boolean b = false;
                // One matching rule is enough to allow the URL; rules in the list are tried in
                // file order.
                for (final WhitelistRule d : v) {
                    if (d.isAllowed(u)) {
                        b = true;
                        break;
                    }
                }
                result = b;
            }
        }
        return result;
    }

    /**
     * @brief 遷移可否を判断
     * @param[in] url 判断対象URL
     * @param[in] api API名
     * @return 判断結果(true:許可 / false:拒否)
     */
    public boolean isAllowedApiUrl(final String url, final String api) {
        return isAllowedApiUrl(url, api, null);
    }

    /**
     * @brief 遷移可否を判断
     * @param[in] url 判断対象URL
     * @param[in] api API名
     * @param[in] param APIパラメータ
     * @return 判断結果(true:許可 / false:拒否)
     */
    public boolean isAllowedApiUrl(final String url, final String api, final String param) {
        final boolean result;
        // A null URL is refused here, unlike isAllowedUrl, where it is allowed when no rules
        // apply.
        if (url == null) {
            result = false;
        } else {
            Vector<WhitelistRule> v = null;
            final String u = reverseScheme(url);
            // The most specific key is tried first: "api.param", then plain "api", both
            // lower-cased with the default locale to match how load filed them.
            if (api != null) {
                final StringBuilder sb = new StringBuilder(api.toLowerCase(Locale.getDefault()));
                if (param != null) {
                    sb.append('.').append(param.toLowerCase(Locale.getDefault()));
                }
                final String apiScope = sb.toString();
                v = this.apiScopes.get(apiScope);
                if (v == null) {
                    // With api "foo" and param "bar", rules filed under "foo.bar" win; if there
                    // are none, rules under "foo" apply.
                    v = this.apiScopes.get(api.toLowerCase(Locale.getDefault()));
                }
            }
            // No API-specific list, or no API name: the rules of the api scope block without an
            // api attribute are used, then default-scope rules, then everything is allowed if
            // neither exists.
            if (v == null) {
                v = this.scopes.get(WhitelistScope.SCOPE_API);
                v = v != null ? v : this.scopes.get(WhitelistScope.SCOPE_DEFAULT);
                if (v == null) {
                    // 該当するルールが無い
                    result = true;
                } else {
                    boolean b = false;
                    for (final WhitelistRule d : v) {
                        if (d.isAllowed(u)) {
                            b = true;
                            break;
                        }
                    }
                    result = b;
                }
            } else {
                boolean b = false;
                for (final WhitelistRule d : v) {
                    if (d.isApiAllowed(api, u)) {
                        b = true;
                        break;
                    }
                }
                result = b;
            }
        }
        return result;
    }

    /**
     * @brief フォーマットを取得
     * @param[in] p パーサ
     * @return フォーマット
     */
    private static final WhitelistFormat getFormat(final XmlPullParser p) {
        // Any format attribute, whatever its value, makes the rule a regular expression; only a
        // missing attribute keeps wildcard format.
        final String f = p.getAttributeValue(null, APPLICAN_WHITELIST_FORMAT_ATTR);
        return (f == null) ? WhitelistFormat.FORMAT_WILDCARDS : WhitelistFormat.FORMAT_REGEXP;
    }

    /**
     * @brief http/https のスキームとホスト名を大文字に変換する.
     * @return 変換後の URL
     */
    private static final String hostnameToUpperCase(WhitelistFormat format, final String url) {
        // The do-while(false) block serves as a block that can be left early with break, so every
        // path reaches the single return.
        String result = url;
        do {
            // Regular-expression patterns and candidates are left exactly as given, so a
            // regular-expression rule must match the case used in the URL.
            if (WhitelistFormat.FORMAT_REGEXP == format) {
                // 正規表現の場合は, 大文字に変換しない！
                break;
            } else if (result == null) {
                break;
            }
            final Uri u = Uri.parse(url);
            final String
                    s = u.getScheme(),
                    h = u.getHost();
            if ("http".equalsIgnoreCase(s)
                    || "https".equalsIgnoreCase(s)) {
                if (h != null) {
                    final Uri.Builder builder = u.buildUpon();
                    builder.scheme(u.getScheme().toUpperCase(Locale.getDefault()));
                    // The host is replaced inside the authority string so a user-info part or port
                    // in the authority is carried over.
                    builder.authority(u.getAuthority().replace(u.getHost(), u.getHost().toUpperCase(Locale.getDefault())));
                    final Uri uri = builder.build();
                    if (uri != null) {
                        result = uri.toString();
                    }
                }
            }
        } while (false);
        return result;
    }

    /**
     * @brief url を条件へ変換
     * @param[in] format フォーマット
     * @param[in] url url
     * @return 条件
     */
    private static final String convertCondition(WhitelistFormat format, final String url) {
        // 「.」 を 「¥. 」(正規表現での「.」は任意の一文字 => 「¥.」として「.」)
        // 「*」を「.*?」(正規表現での「.*?」は非貪欲な0回以上の任意の文字列)
        // 「?」を「.{1}」正規表現での「.{1}」は、任意の文字をちょうど1回だけ指定する。
        String u = hostnameToUpperCase(format, url);
        // Regular-expression rules skip both the upper-casing and the wildcard translation.
        if (WhitelistFormat.FORMAT_REGEXP == format) {
            // 正規表現の場合は置換無しで返す.
        } else {
            // Dots are escaped first so that the dots added by the next two replacements are not
            // escaped in turn.
            u = u.replace(".", "\\.");
            // "?" is replaced before "*" because the ".*?" inserted for "*" contains a "?" that
            // would otherwise become ".{1}".
            u = u.replace("?", ".{1}");
            u = u.replace("*", ".*?");
        }
        return u;
    }

    /// インスタンスの取得
    public static Whitelist getSharedInstance() {
        // Every caller shares this one instance and the rules held by its most recent load.
        return InstanceHolder.instance;
    }

    /**
     * @brief singleton インスタンス生成のためのInnerクラス
     */
    private static final class InstanceHolder {
        /**
         * The holder is initialised by the JVM on first access to getSharedInstance, which creates
         * the instance lazily and only once without explicit locking.
         */
        private static final Whitelist instance;

        static {
            instance = new Whitelist();
        }
    }
}
