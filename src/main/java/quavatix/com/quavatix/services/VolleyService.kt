/*
 * Carries out the GET, POST, PATCH and DELETE calls of ServiceInterface as Volley
 * JsonObjectRequests against basePath plus the given path. Every request sends a JSON Content-Type
 * and an Authorization header taken from signingToken(). Each request is then handed to
 * QuavatixApiConnector.instance to be queued under TAG. The completion handler gets (response,
 * null) on success or (null, volleyError) on failure, on whatever thread Volley delivers its
 * listeners. Setting userToken switches all later requests from apiToken to the user's token.
 */
package quavatix.com.quavatix.services

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import java.net.URLEncoder
import java.util.HashMap
import org.json.JSONObject

class VolleyService:ServiceInterface {
    override var userToken:String? = null
    /**
     * Passed as the tag with every request given to addToRequestQueue.
     */
    val TAG = VolleyService::class.java.simpleName
    // The server's address; the system property quavatix.server points the app at another one
    val basePath = System.getProperty("quavatix.server", "https://app.example")!!
    var apiToken = "API_TOKEN_PLACEHOLDER"

    /**
     * A non-null userToken always wins, so apiToken is sent only until a user token is set or
     * after it is cleared back to null.
     */
    fun signingToken():String {
        if (userToken != null) {
            return userToken!!
        } else {
            return apiToken
        }
    }

    override fun get(path: String, params: JSONObject, completionHandler:(result:JSONObject?, error:Any?)->Unit) {
        var paramsString = StringBuilder()
        val iterator = params.keys()
        // The query string always starts with "?" and every URL-encoded pair ends with "&", so
        // {a:1,b:2} gives "?a=1&b=2&", and an empty object gives "?".
        paramsString.append("?")
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = params.get(key)
            paramsString.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value.toString(), "UTF-8")).append("&");
        }
        // The URL is basePath + path + query. For example, path "/items" with {q:"a b"} gives
        // basePath + "/items?q=a+b&". The same params object is also handed to the request as its
        // JSON body.
        val req = object : JsonObjectRequest(Request.Method.GET, basePath + path + paramsString.toString() , params,
                Response.Listener { response ->
                    completionHandler(response,null);
                },
                Response.ErrorListener { error ->
                    completionHandler(null,error)
                }
        ) {
            // The header map is rebuilt on each call, so the Authorization value is whatever
            // signingToken() returns when Volley asks for headers.
            override fun getHeaders(): MutableMap<String, String> {
                var headers = HashMap<String,String>()
                headers.put("Content-Type","application/json");
                headers.put("Authorization", signingToken());
                return headers
            }
        }
        // If the connector instance is null, nothing is queued and completionHandler is never
        // called.
        QuavatixApiConnector.instance?.addToRequestQueue(req,TAG)
    }
    override fun post(path: String, params: JSONObject, completionHandler:(result:JSONObject?, error:Any?)->Unit) {

        // Logs the full URL and the JSON body, which go to the Android log as plain text.
        Log.i("API POST", "PATH: " + basePath + path + ", PARAMS: " + params)
        val req = object : JsonObjectRequest(Request.Method.POST, basePath + path, params,
                Response.Listener { response ->
                    completionHandler(response,null);
                },
                Response.ErrorListener { error ->
                    completionHandler(null,error)
                }) {
            override fun getHeaders(): MutableMap<String, String> {
                var headers = HashMap<String,String> ()
                headers.put("Content-Type","application/json");
                headers.put("Authorization",signingToken());
                return headers
            }
        }
        // This applies to POST only: initial timeout 0 ms, at most 1 retry, and backoff multiplier
        // 1.0. The other verbs keep Volley's default policy.
        req.setRetryPolicy(DefaultRetryPolicy(
                0,
                1,
                1.0f));

        QuavatixApiConnector.instance?.addToRequestQueue(req,TAG)
    }
    /**
     * PATCH sends params only as the JSON body, with no query string, unlike get().
     */
    override fun patch(path: String, params: JSONObject, completionHandler:(result:JSONObject?, error:Any?)->Unit) {
        val req = object : JsonObjectRequest(Request.Method.PATCH, basePath + path , params,
                Response.Listener { response ->
                    completionHandler(response,null);
                },
                Response.ErrorListener { error ->
                    completionHandler(null,error)
                }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                var headers = HashMap<String,String>()
                headers.put("Content-Type","application/json");
                headers.put("Authorization", signingToken());
                return headers
            }
        }
        QuavatixApiConnector.instance?.addToRequestQueue(req,TAG)
    }
    /**
     * DELETE, like PATCH, sends params as a JSON body on the bare basePath + path URL.
     */
    override fun delete(path: String, params: JSONObject, completionHandler:(result:JSONObject?, error:Any?)->Unit) {
        val req = object : JsonObjectRequest(Request.Method.DELETE, basePath + path, params,
                Response.Listener { response ->
                    completionHandler(response,null);
                },
                Response.ErrorListener { error ->
                    completionHandler(null,error)
                }) {
            override fun getHeaders(): MutableMap<String, String> {
                var headers = HashMap<String,String>()
                headers.put("Content-Type","application/json");
                headers.put("Authorization", signingToken());
                return headers
            }
        }
        QuavatixApiConnector.instance?.addToRequestQueue(req,TAG)
    }
}
