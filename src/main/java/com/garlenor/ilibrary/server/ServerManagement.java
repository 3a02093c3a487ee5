/*
 * Runs GET requests against the volumes search endpoint in MAIN_URL and turns the JSON replies
 * into Book objects. getBooksFromTitle and getBookFromISBN build a query string and start a
 * WebService task. Its doInBackground performs the request off the main thread and parses the body
 * through readResponse, and onPostExecute hands the result, or the stored error, to an
 * OnTaskDoneListener on the main thread. Those listeners map the "items" array to Books and report
 * to the callers' FirestoreManager listeners. The class is a lazily created singleton with no
 * mutable state of its own.
 */
package com.garlenor.ilibrary.server;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.garlenor.ilibrary.model.Book;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerManagement {
    public static final String TAG = ServerManagement.class.getSimpleName();

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static synchronized ServerManagement getInstance() {
        if (instance == null)
            synchronized (ServerManagement.class) {
                if (instance == null)
                    instance = new ServerManagement();
            }
        return instance;
    }

    private static ServerManagement instance;

    private ServerManagement() {
    }


    /**
     * Callers pass "name=value&name=value" text with no leading separator; it is appended directly
     * after the trailing "&". The system property ilibrary.books.url points it at another server.
     */
    public static final String MAIN_URL = System.getProperty("ilibrary.books.url", "https://www.googleapis.com/books/v1/volumes?key=YOUR_API_KEY&");

    /**
     * One request per task object, since an AsyncTask can be executed only once; params[0] carries
     * the query text appended to MAIN_URL.
     */
    public class WebService extends AsyncTask<String, Void, JSONObject> {
        private OnTaskDoneListener onTaskDoneListener;
        /**
         * Set in doInBackground when the request throws and read in onPostExecute; stays null when
         * the server answers with a code other than 200.
         */
        private Exception error;

        public WebService(OnTaskDoneListener onTaskDoneListener) {
            this.onTaskDoneListener = onTaskDoneListener;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String urlParameters = params[0];
                Log.i(TAG, "doInBackground.... urlParameters: " + urlParameters);

                // The callers encode each value; spaces left are encoded here, e.g. "harry potter"
                // becomes "harry%20potter".
                urlParameters = MAIN_URL + urlParameters.replaceAll(" ", "%20");
                URL url = new URL(urlParameters);
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestMethod("GET");
                // Both timeouts are 100000 ms, i.e. 100 seconds each for connecting and for
                // reading.
                connection.setConnectTimeout(100000);
                connection.setReadTimeout(100000);
                connection.connect();

                // Only HTTP 200 yields a body; any other code is logged and the method falls
                // through to return null with error unset.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                    return readResponse(connection.getInputStream());
                else
                    Log.e(TAG, "responseCode: " + responseCode + ": " + connection.getResponseMessage());
            } catch (IOException e) {
                e.printStackTrace();
                // Kept for onPostExecute, which reports it once on the main thread.
                error = e;
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject responseObject) {
            super.onPostExecute(responseObject);
            Log.i(TAG, "onPostExecute:\n" + responseObject);

            // A null result, from a failed request or an unparsable body, is reported as the
            // request's exception, or else as a generic "error" exception.
            if (onTaskDoneListener != null && responseObject != null)
                onTaskDoneListener.onTaskDone(responseObject);
            else {
                Log.e(TAG, "onPostExecute:\n" + responseObject);
                onTaskDoneListener.onError(error != null ? error : new Exception("error"));
            }
        }
    }

    public interface OnTaskDoneListener {
        void onTaskDone(JSONObject responseObject);

        void onError(Exception e);
    }

    /**
     * Reads the whole body line by line, dropping the line breaks, which JSON does not need
     * between tokens, then parses the first value. An object is returned as it is; a string,
     * number or other scalar gives null, as does a read or parse failure. The reader is closed in
     * finally on every path.
     */
    public JSONObject readResponse(InputStream inputStream) {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String inputLine;

            while ((inputLine = bufferedReader.readLine()) != null)
                sb.append(inputLine);

            JSONTokener tokener = new JSONTokener(sb.toString());
            Object object = tokener.nextValue();
            if (object instanceof JSONObject)
                return (JSONObject) object;
            else if (object instanceof JSONArray) {
                // A top-level array is wrapped under the "data" key
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", object);
                return jsonObject;
            } else
                return null;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks for the first 40 matches of title. Uri.encode escapes the title, e.g. "a b" becomes
     * "q=a%20b", giving "startIndex=0&maxResults=40&q=a%20b" after the trailing "&" of MAIN_URL.
     */
    public void getBooksFromTitle(String title, final FirestoreManager.OnTaskArrayBookListener onTaskArrayBookListener) {
        String queryTitle = "q=" + Uri.encode(title);
        String search = "startIndex=0&maxResults=40&" + queryTitle;
        new WebService(new OnTaskDoneListener() {
            @Override
            public void onTaskDone(JSONObject responseObject) {
                try {
                    // A reply without an "items" array throws JSONException here, which reaches
                    // the listener as onError rather than as an empty list.
                    JSONArray items = responseObject.getJSONArray("items");
                    ArrayList<Book> books = new ArrayList<>();

                    // Books are added in the order of the items array.
                    for (int i = 0; i < items.length(); i++) {
                        Book book = new Book();
                        book.setDataFromJSONObject(items.getJSONObject(i));

                        books.add(book);
                    }

                    if (onTaskArrayBookListener != null) {
                        Log.i(TAG, "onTaskDone books: " + books.size());
                        onTaskArrayBookListener.onComplete(books);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onTaskArrayBookListener != null) {
                        Log.e(TAG, "onTaskDone exception: " + e.getLocalizedMessage());
                        onTaskArrayBookListener.onError(e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onError");
                if (onTaskArrayBookListener != null) {
                    Log.e(TAG, "onTaskDone exception: " + e.getLocalizedMessage());
                    onTaskArrayBookListener.onError(e);
                }
            }
        }).execute(search);
    }

    /**
     * Looks up a single book with the query "q=isbn:" plus the encoded ISBN and no paging
     * parameters; only the first item of the reply is used.
     */
    public void getBookFromISBN(String isbn, final FirestoreManager.OnTaskItemBookListener onTaskItemBookListener) {
        String queryISBN = "q=isbn:" + Uri.encode(isbn);
        new WebService(new OnTaskDoneListener() {
            @Override
            public void onTaskDone(JSONObject responseObject) {
                try {
                    JSONArray items = responseObject.getJSONArray("items");
                    ArrayList<Book> books = new ArrayList<>();

                    if (items.length() > 0) {
                        Book book = new Book();
                        book.setDataFromJSONObject(items.getJSONObject(0));
                        books.add(book);
                    }
                    // An empty items array ends in onError with a "Not found" exception, so the
                    // caller gets either one book or an error.
                    if (books.size() > 0)
                        onTaskItemBookListener.onComplete(books.get(0));
                    else if (onTaskItemBookListener != null)
                        onTaskItemBookListener.onError(new Exception("Not found"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onTaskItemBookListener != null) {
                        Log.e(TAG, "onTaskDone exception: " + e.getLocalizedMessage());
                        onTaskItemBookListener.onError(e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onError");
                if (onTaskItemBookListener != null) {
                    Log.e(TAG, "onTaskDone exception: " + e.getLocalizedMessage());
                    onTaskItemBookListener.onError(e);
                }
            }
        }).execute(queryISBN);
    }
}
