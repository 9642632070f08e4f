package nl.selretra.ovnl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpFetcher {

  /**
   * All URLs share one body buffer, so several params are concatenated and only the last status
   * code is kept.
   */
  ApiResponse fetch(String[] param) {
    StringBuilder response = new StringBuilder();
    Integer responseCode = 0;
    for (String aParam : param) {
      HttpURLConnection conn = null;
      try {
        // The setting ovnl.api points the requests at another server than the public one.
        URL url = new URL(aParam.replace("https://ovapi.nl", System.getProperty("ovnl.api", "https://ovapi.nl")));
        conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /*milliseconds*/);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Bustijden/1.1");
        conn.setDoInput(true);

        conn.connect();
        // On an error status getInputStream throws, so the body stays empty while the status is
        // still returned.
        responseCode = conn.getResponseCode();

        InputStream strom = conn.getInputStream();
        InputStreamReader stromreader = new InputStreamReader(strom, "UTF-8");
        BufferedReader reader = new BufferedReader(stromreader);

        String output;
        // readLine drops line breaks, which JSON parsing does not need.
        while ((output = reader.readLine()) != null) {
          response.append(output);
        }
      } catch (Exception e) {
        Log.e("OVNL", "" + e.toString());
        // A read that fails after status 200 leaves only part of the body, so it is no success.
        if (responseCode == 200) responseCode = 0;
      } finally {
        if (conn != null) conn.disconnect();
      }
    }
    return new ApiResponse(response.toString(), responseCode);
  }
}
