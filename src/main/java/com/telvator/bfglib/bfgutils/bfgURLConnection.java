/*
 * Runs one HTTP request on an AsyncTask background thread and reports the result to a listener.
 * Set the body or HEAD mode before calling start or startSynchronous, because sendPostData reads
 * those fields when it runs. sendPostData sends a HEAD request, a POST with the encoded body, or
 * otherwise a default GET. It passes the response code to the listener from the background thread
 * and then collects the headers (for HEAD) or the body (for status 200). If the connection ends
 * early with an EOFException, it retries by calling itself. onPostExecute then hands the listener
 * either the data or the error text, unless the connection was cancelled.
 */
package com.telvator.bfglib.bfgutils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class bfgURLConnection extends AsyncTask<URL, Void, Void> implements bfgURLConnectionInterface {

    /**
     * Attempts are numbered from 0 and the last retry happens at attempt 5, so there are at most
     * 7 tries (0 to 6).
     */
    static final int MAX_EOF_RETRIES = 5;

    private static final String TAG = "bfgURLConnection";

    /**
     * Set only by cancelConnection. It stops the listener callbacks and body reading but does not
     * stop a request already in progress.
     */
    private boolean mCancelled;

    private bfgURLConnectionListener mListener;
    private String mStrUrl;
    private String mPostBody;
    /**
     * Holds the response body, set only for a non-HEAD request that returns 200. For any other
     * status with no exception it stays null, and the listener still takes the success path.
     */
    private byte[] mData;
    private boolean mHeadOnly = false;
    /**
     * Null means no failure. It is reset at the start of every attempt.
     */
    private String mErrorMessage;
    private Hashtable<String, String> mHeaders;

    public bfgURLConnection(String strUrl, bfgURLConnectionListener listener) {
        mStrUrl = strUrl;
        // A null body means no POST is made.
        mPostBody = null;

        mListener = listener;
    }

    public void cancelConnection() {
        mCancelled = true;
    }

    protected void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    protected Void doInBackground(URL... urls) {
        // The request always starts at attempt 0, and the target comes from mStrUrl rather than
        // the urls argument.
        sendPostData(0);
        return null;
    }

    public Hashtable<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // After cancellation neither success nor error is reported.
        if(!mCancelled) {
            if (mErrorMessage == null) {
                mListener.connection(this, mData);
                mListener.connectionDidFinishLoading(this);
            } else {
                mListener.connection(this, mErrorMessage);
            }
        }
    }

    protected void sendPostData(int attempt) {
        BufferedInputStream in = null;
        HttpURLConnection connection = null;
        // Clearing this at the start of each attempt means a retry that succeeds is not marked as
        // failed.
        mErrorMessage = null;

        try {
            connection = (HttpURLConnection)(new URL(mStrUrl)).openConnection();

            if(mHeadOnly) {
                connection.setRequestMethod("HEAD");
                connection.setRequestProperty("Accept-Encoding","");
            } else if(mPostBody != null) {
                connection.setDoOutput(true);

                // A chunk length of 0 picks the default size, so the body streams without a
                // Content-Length header.
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");

                OutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
                bufferedOutputStream.write(urlEncodeUTF8(mPostBody).getBytes("UTF-8"));
                bufferedOutputStream.flush();
            }

            int responseCode = 0;
            if(mHeadOnly) {
                // Reading a header sends the HEAD request. responseCode stays 0, so the listener
                // receives 0 for HEAD requests.
                connection.getHeaderField(0);
            } else {
                responseCode = connection.getResponseCode();
            }

            if(!mCancelled) {
                // TODO: we should sort out what values we want in mHeaders and
                // document this for clientCB
                mListener.connection(this, responseCode);

                if (mHeadOnly) {
                    mHeaders = new Hashtable<String, String>();
                    // Index 0 is the status line, so the real headers start at 1.
                    int headerField = 1;
                    while (true) {
                       String headerValue = connection.getHeaderField(headerField);
                       if (headerValue == null) {
                           // we've hit the last header
                           break;
                       }

                       // headers without a field key are stored under a generated one
                       String key = connection.getHeaderFieldKey(headerField);
                       if (key == null) {
                           // A header with no key at index 3 is stored as "Field 3".
                           key = "Field " + headerField;
                       }

                       mHeaders.put(key, headerValue);
                       headerField++;
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(connection.getInputStream());
                    mData = bfgUtils.dataFromInputStream(in);

                    in.close();
                }
            }
        }
          catch (EOFException eofe) {
              // the connection ended early; retry until the attempt limit is passed
              if (attempt > MAX_EOF_RETRIES) {
                // stop trying, and report the failure
                mErrorMessage = "Unspecified error: " + eofe.toString();
              } else {
                  // drop the stale connection before retrying
                  disconnect(connection);
                  // The retry runs inside this frame, so the inner attempt sets mData or
                  // mErrorMessage before this frame returns.
                  sendPostData(attempt+1);
              }

              // The finally block still runs after this return.
              return;
        }
        catch(IOException e) {
            mErrorMessage = "Unspecified error: " + e.toString();
            if (connection != null) {
                try {
                    // The server's response message, when there is one, replaces the generic
                    // text.
                    String responseMessage = connection.getResponseMessage();
                    if (responseMessage != null) {
                        mErrorMessage = responseMessage;
                    }
                } catch (IOException innere) {
                    // keep the generic error message
                }
            }
        }
        catch(Exception e) {
            mErrorMessage = "Unspecified non-IO error: " + e.toString();
        } finally {
            // This runs on every path, including after a retry has returned.
            disconnect(connection);
        }

        return;
    }

    public void setHEADOnly() {
        mHeadOnly = true;
    }

    @Override
    public void setHTTPBody(String body) {
        mPostBody = body;
    }

    @Override
    public void start() {
        execute();
    }

    @Override
    public void startSynchronous() {
        try {
            // Waits up to 5000 ms. Interruption, a failure or a timeout is ignored, so the call
            // may return while the task is still running.
            execute().get(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

        } catch (TimeoutException e) {

        }
    }

    // encodes the body but leaves & and = as they are, so key/value pairs stay intact
    public String urlEncodeUTF8(String s ) throws UnsupportedEncodingException {
        // Only & and = are swapped for placeholders and restored, so "a=b c&d=é" becomes
        // "a=b+c&d=%C3%A9". Any literal placeholder text in the input also turns into & or =.
        return URLEncoder.encode( s.replace( "&", "__KV_SEPARATOR__" ).replace( "=", "__KV_DELIM__" ), "UTF-8" )
                .replace( "__KV_SEPARATOR__", "&" )
                .replace( "__KV_DELIM__", "=" );
    }
}
