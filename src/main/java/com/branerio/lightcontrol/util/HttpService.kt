/*
 * Runs HTTP GET and JSON POST requests against a base address taken from JVM system properties,
 * each on a new background thread, and hands the parsed JSON reply or the failure to the
 * HttpServiceCallBack given to the constructor. Both get variants and the string post build a URL
 * from controller and action, then open an HttpURLConnection with a 5 s connect and 10 s read
 * timeout. They read the whole body into one string and parse it as a JSONObject. The callback
 * methods run on that worker thread, not the main thread, and any exception from the request, the
 * parsing or the callback ends in onError.
 */
package com.branerio.lightcontrol.util

import android.os.Looper
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

/**
 * 网络请求工具类
 */
class HttpService(private val httpServiceCallBack: HttpServiceCallBack) {

    companion object {
        // 服务器地址可由JVM系统属性覆盖
        val SERVER_URL: String get() = System.getProperty("lightcontrol.server.url", "http://203.0.113.10/api/")
        val DOWNLOAD_SERVER_URL: String get() = System.getProperty("lightcontrol.download.url", "http://203.0.113.10/app/")
        /**
         * Used both for URLEncoder on query values and as the Charset request header.
         */
        private const val ENCODING = "utf-8"
    }

    /**
     * 获取HTTP Get请求的接口
     *
     * @param controller     控制器
     * @param action         方法
     * @param params         Request的参数
     */
    fun get(controller: String, action: String, params: Map<String, String>? = null) {
        // Builds the full query URL, then delegates to the URL-based get, which does the network
        // work.
        val url = getGetUrl(controller, action, params)
        get(url)
    }

    /**
     * 发送面向服务器的 JSON 类型的 POST 请求
     *
     * @param controller     控制器
     * @param action         方法
     * @param data           JSON数据
     */
    fun post(controller: String, action: String, data: JSONObject?) {
        // A null object is sent as an empty body.
        val text = data?.toString() ?: ""
        post(controller, action, text)
    }

    fun post(controller: String, action: String, data: String) {
        Log.e("POST Data", data)
        // Each call gets its own thread, so calls can overlap and replies may arrive in any order.
        val thread = Thread {
            //让当前线程成为Looper线程
            Looper.prepare()

            var out: OutputStream? = null
            var reader: BufferedReader? = null
            try {
                val url = getPostUrl(controller, action)
                val con = url.openConnection() as HttpURLConnection
                con.connectTimeout = 5000
                con.readTimeout = 10000
                con.requestMethod = "POST"
                con.doOutput = true

                con.setRequestProperty("User-Agent", "Fiddler")
                con.setRequestProperty("Content-Type", "application/json")
                con.setRequestProperty("Charset", ENCODING)

                out = con.outputStream
                // toByteArray encodes the text as UTF-8, which matches the Charset header.
                out.write(data.toByteArray())

                // Reading responseCode sends the request and waits for the status line.
                val code = con.responseCode
                if (code == HttpURLConnection.HTTP_OK) {   //连接成功
                    reader = BufferedReader(InputStreamReader(con.inputStream))
                    val builder = StringBuilder()
                    // Lines are joined without line breaks, and the final null read appends
                    // nothing; e.g. a body of "{\"a\":" then "1}" on two lines becomes {"a":1}.
                    do {
                        val line = reader.readLine()
                        builder.append(line ?: "")
                    } while (line != null)
                    // A body that is not a JSON object throws JSONException, which the catch below
                    // turns into onError.
                    val jsonObject = JSONObject(builder.toString())
                    httpServiceCallBack.onPost(jsonObject)
                } else {   //连接失败
                    Log.e("信息", con.responseMessage)
                    // Any status other than 200, including other 2xx codes, is reported as an
                    // error that carries the numeric code.
                    val exception = RuntimeException("网络异常，异常代码：$code")
                    httpServiceCallBack.onError(exception)
                }
            } catch (e: Exception) {
                httpServiceCallBack.onError(e)
            } finally {
                out?.close()
                reader?.close()
            }

            // 回调已处理完毕，退出当前线程的消息循环，线程随之结束
            Looper.myLooper()!!.quit()
            // Because quit has already been called, loop returns at once and the thread ends.
            Looper.loop()
        }
        thread.start()
    }

    fun get(url: URL) {
        val thread = Thread {
            //让当前线程成为Looper线程
            Looper.prepare()
            var reader: BufferedReader? = null
            try {
                Log.e("URL", url.toString())
                val con = url.openConnection() as HttpURLConnection //创建连接对象
                con.connectTimeout = 5000   //连接超时时间
                con.readTimeout = 10000
                // There is no status check here: for error statuses (400 and up) HttpURLConnection
                // throws when inputStream is read, and that failure reaches onError.
                reader = BufferedReader(InputStreamReader(con.inputStream))
                val builder = StringBuilder()
                do {
                    val line = reader.readLine()
                    builder.append(line ?: "")
                } while (line != null)
                val jsonObject = JSONObject(builder.toString())
                httpServiceCallBack.onGet(jsonObject)
            } catch (e: Exception) {
                httpServiceCallBack.onError(e)
            } finally {
                reader?.close()
            }

            // 回调已处理完毕，退出当前线程的消息循环，线程随之结束
            Looper.myLooper()!!.quit()
            Looper.loop()
        }
        thread.start()
    }

    private fun getPostUrl(controller: String, action: String) = URL(SERVER_URL + controller + "/" + action)

    /**
     * Appends "?" even when there are no parameters, and only the values are URL-encoded, not the
     * keys; e.g. controller "user", action "login" and params {id=7, name="a b"} give SERVER_URL +
     * "user/login?id=7&name=a+b", in the map's key order.
     */
    private fun getGetUrl(controller: String, action: String, params: Map<String, String>?): URL {
        var url = SERVER_URL + controller + "/" + action + "?"
        val builder = StringBuilder()
        if (params != null) {
            for (key in params.keys) {
                builder.append(key + "=" + URLEncoder.encode(params[key], ENCODING) + "&")
            }
            // 去掉末尾多余的 "&"
            if (builder.isNotEmpty()) {
                builder.deleteCharAt(builder.length - 1)
            }
            url += builder.toString()
        }
        return URL(url)
    }

    /**
     * HTTP请求的回调接口
     */
    interface HttpServiceCallBack {
        /**
         * These defaults hide the loading dialog and log; an override replaces both unless it
         * calls the default.
         */
        fun onError(e: Exception) {
            Log.e("出错了", e.toString())
            Util.hideSpotsDialog()
        }

        @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
        fun onGet(jsonObject: JSONObject) {
            Util.hideSpotsDialog()
            Log.e("数据", jsonObject.toString())
        }

        @Throws(JSONException::class)
        fun onPost(jsonObject: JSONObject) {
            Util.hideSpotsDialog()
            Log.e("数据", jsonObject.toString())
        }
    }

}
