/*
 * Fetches pages over HTTP with the cookie string kept in shared preferences, and turns the JSON
 * responses into lists of UserDTO and StatusDTO. getResponseFromHttpConnection returns a whole
 * response body as one string, and getContentFromUrl runs it on a background thread. Parsed JSON
 * goes to getUserDTOArrayList or getStatusDTOArrayList, and raw strings go to getItemUserDTO or
 * getItemsDTO. Whether a "cookies" value is stored decides which JSON layout the two item parsers
 * expect. DownloadVideo streams a URL into a file, and getUrl picks a post link off the clipboard.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.telvonor.story.saver.status.downloader.R;
import com.telvonor.story.saver.status.downloader.instagramUtils.StatusDTO;
import com.telvonor.story.saver.status.downloader.instagramUtils.UserDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {


    /**
     * Timeouts are in milliseconds: 15 seconds to connect and 20 seconds for reads.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 20000;
    private static final String REQUEST_METHOD = "GET";
    /**
     * The preference file named by R.string.sharedPrefName. It holds the "cookies" value sent with
     * every request and the "hashValue" entry that errorString clears.
     */
    private SharedPreferences sharedPreferences;


    public NetworkUtils(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.sharedPrefName), Context.MODE_PRIVATE);
    }


    /**
     * Reads each entry under data.user.feed_reels_tray.edge_reels_tray_to_reel.edges into a
     * UserDTO, then sorts the list newest first by latest_reel_media. A missing key or wrong type
     * stops the loop at that entry. Entries already added are kept and still sorted, so a bad
     * response gives a partial or empty list rather than null.
     */
    public ArrayList<UserDTO> getUserDTOArrayList(JSONObject queryResponseFromWeb) {

        ArrayList<UserDTO> dtoArrayList = new ArrayList<>();

        try {

            JSONObject jsonObject = queryResponseFromWeb.getJSONObject("data")
                    .getJSONObject("user")
                    .getJSONObject("feed_reels_tray")
                    .getJSONObject("edge_reels_tray_to_reel");

            JSONArray trayEdges = jsonObject.getJSONArray("edges");

            for (int t = 0; t < trayEdges.length(); t++) {

                UserDTO userDTO = new UserDTO();

                JSONObject node = trayEdges.getJSONObject(t).getJSONObject("node");

                JSONObject owner = node.getJSONObject("owner");

                String username = owner.getString("username");

                String profilePicUrl = owner.getString("profile_pic_url");

                long latestReelMedia = node.getInt("latest_reel_media");

                String userId = node.getString("id");

                int rankedPosition = node.getInt("ranked_position");


                userDTO.setUsername(username);
                userDTO.setProfilePic(profilePicUrl);
                userDTO.setTimestamp(latestReelMedia);
                userDTO.setUserId(userId);
                userDTO.setRanked_position(rankedPosition);


                dtoArrayList.add(userDTO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Collections.sort(dtoArrayList, new Comparator<UserDTO>() {
            @Override
            public int compare(UserDTO o1, UserDTO o2) {

                // The arguments are swapped to get descending order: for timestamps 100 and 300,
                // Long.compare(300, 100) is positive, so 300 comes first.
                return Long.compare(o2.timestamp, o1.timestamp);
            }
        });

        return dtoArrayList;
    }

    /**
     * Uses only the first reel in data.reels_media and maps its items to StatusDTOs, sorted newest
     * first by taken_at_timestamp. As in getUserDTOArrayList, a parse failure keeps the items read
     * before it.
     */
    public ArrayList<StatusDTO> getStatusDTOArrayList(JSONObject statusResponseFromWeb) {

        ArrayList<StatusDTO> dtoArrayList = new ArrayList<>();
        try {

            JSONObject reelJsonObject = statusResponseFromWeb.getJSONObject("data")
                    .getJSONArray("reels_media")
                    .getJSONObject(0);

            JSONArray statusArray = reelJsonObject.getJSONArray("items");

            for (int t = 0; t < statusArray.length(); t++) {

                StatusDTO statusDTO = new StatusDTO();
                JSONObject jsonObject = statusArray.getJSONObject(t);

                boolean isVideo = jsonObject.getBoolean("is_video");
                String statusPicOrVideoUrl = jsonObject.getString("display_url");
                int takenAt = jsonObject.getInt("taken_at_timestamp");
                String trackToken = jsonObject.getString("tracking_token");

                if (isVideo) {
                    // Only videos get a video URL, taken from the src of the first video_resources
                    // entry; display_url still fills the picture field for every item.
                    statusDTO.setVideoUrl(jsonObject.getJSONArray("video_resources").getJSONObject(0).getString("src"));

                }

                statusDTO.setStatusPicOrVideo(statusPicOrVideoUrl);
                statusDTO.setTimestamp(takenAt);
                statusDTO.setVideo(isVideo);
                statusDTO.setTrackToken(trackToken);

                dtoArrayList.add(statusDTO);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(dtoArrayList, new Comparator<StatusDTO>() {
            @Override
            public int compare(StatusDTO o1, StatusDTO o2) {

                return Long.compare(o2.timestamp, o1.timestamp);
            }
        });

        return dtoArrayList;

    }

    /**
     * Extracts the post owner's id, username and profile picture from a post page's JSON text.
     * Returns null when the text does not parse or any expected key is missing.
     */
    public UserDTO getItemUserDTO(String itemResponseFromWeb) {
        try {

            UserDTO userDTO = new UserDTO();

            JSONObject jsonObject = new JSONObject(itemResponseFromWeb);

            JSONObject owner = null;
            // The wrapped entry_data layout is read when no cookies are stored, or when entry_data
            // is present anyway; otherwise graphql is expected at the top level of the response.
            if (sharedPreferences.getString("cookies", null) == null || jsonObject.has("entry_data")) {

                owner = jsonObject.getJSONObject("entry_data");
                if (owner.has("PostPage"))
                    owner = owner.getJSONArray("PostPage").getJSONObject(0);

                // A ProfilePage under entry_data returns at once with a UserDTO whose only field
                // set is userId "0".
                if (owner.has("ProfilePage")) {
                    userDTO.setUserId("0");
                    return userDTO;
                }
            } else {
                owner = jsonObject;
            }

            owner = owner.getJSONObject("graphql")
                    .getJSONObject("shortcode_media")
                    .getJSONObject("owner");

            String profilePic = owner.getString("profile_pic_url");
            String userId = owner.getString("id");
            String userName = owner.getString("username");

            userDTO.setProfilePic(profilePic);
            userDTO.setUserId(userId);
            userDTO.setUsername(userName);


            return userDTO;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns one StatusDTO for a single post, or one per child of a multi-item post, and every
     * entry carries the post's taken_at_timestamp. A parse error keeps the items built before it,
     * and the method never returns null.
     */
    public ArrayList<StatusDTO> getItemsDTO(String itemDetailsWebResponseString) {

        /*
         * There are two types of responseString: without stored cookies the post is nested under
         * "entry_data"/"PostPage", otherwise "graphql" is at the top level.
         *
         * "shortcode_media" is the JSONObject for the post, which holds either a single item
         * or several items under "edge_sidecar_to_children".
         * */

        ArrayList<StatusDTO> itemsList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(itemDetailsWebResponseString);
            JSONObject shortcodeMedia = null;

            // Unlike getItemUserDTO, only the stored-cookie check picks the layout here; the
            // presence of entry_data is not tested.
            if (sharedPreferences.getString("cookies", null) == null) {

                shortcodeMedia = jsonObject.getJSONObject("entry_data")
                        .getJSONArray("PostPage").getJSONObject(0).getJSONObject("graphql")
                        .getJSONObject("shortcode_media");
            } else {

                shortcodeMedia = jsonObject.getJSONObject("graphql")
                        .getJSONObject("shortcode_media");
            }
            int timeStamp = shortcodeMedia.getInt("taken_at_timestamp");
            boolean isVideo;

            if (shortcodeMedia.has("edge_sidecar_to_children")) {

                JSONArray jsonArrayMultiItem = shortcodeMedia.getJSONObject("edge_sidecar_to_children")
                        .getJSONArray("edges");
                for (int edgeIndex = 0; edgeIndex < jsonArrayMultiItem.length(); edgeIndex++) {
                    JSONObject childNode = jsonArrayMultiItem.getJSONObject(edgeIndex).getJSONObject("node");
                    isVideo = childNode.getBoolean("is_video");
                    StatusDTO postDTO = new StatusDTO();
                    if (isVideo) {
                        postDTO.setVideoUrl(childNode.getString("video_url"));
                    }
                    JSONArray displayResources = childNode.getJSONArray("display_resources");
                    // The picture URL is the src of the last display_resources entry; with three
                    // entries, that is index 2.
                    postDTO.setStatusPicOrVideo(displayResources.getJSONObject(
                            displayResources.length() - 1
                    ).getString("src"));
                    // When media_preview is shorter than 20 characters, tracking_token is used
                    // instead. The single-item branch below takes media_preview as it is.
                    String trackToken = childNode.getString("media_preview");

                    if (trackToken.length() < 20) {
                        trackToken = childNode.getString("tracking_token");
                    }
                    postDTO.setVideo(isVideo);
                    postDTO.setTimestamp(timeStamp);
                    postDTO.setTrackToken(trackToken);
                    itemsList.add(postDTO);
                }
            } else {
                isVideo = shortcodeMedia.getBoolean("is_video");
                StatusDTO postDTO = new StatusDTO();
                if (isVideo) {
                    postDTO.setVideoUrl(shortcodeMedia.getString("video_url"));
                }
                JSONArray displayResources = shortcodeMedia.getJSONArray("display_resources");
                postDTO.setStatusPicOrVideo(displayResources.getJSONObject(
                        displayResources.length() - 1
                ).getString("src"));
                String trackToken = shortcodeMedia.getString("media_preview");

                postDTO.setVideo(isVideo);
                postDTO.setTimestamp(timeStamp);
                postDTO.setTrackToken(trackToken);
                itemsList.add(postDTO);
            }


        } catch (Exception e) {

            e.printStackTrace();
        }


        return itemsList;
    }

    /**
     * Sends a GET request with the stored cookie header and a fixed desktop-browser user agent,
     * and returns the body. readLine strips line breaks and the lines are appended directly, so
     * the result has no newlines.
     */
    public String getResponseFromHttpConnection(String urlString) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("cookie", sharedPreferences.getString("cookies", null));
            urlConnection.setRequestProperty("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36");

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setRequestMethod(REQUEST_METHOD);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            StringBuilder buffer = new StringBuilder();
            String line = "";

            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            inputStreamReader.close();
            return buffer.toString();

        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException from getInputStream for a 404 or 410
            // response; that case returns errorString's JSON marker instead of null.
            return errorString();

        } catch (Exception e) {
            e.printStackTrace();

        }
        // Any other failure, such as a malformed URL or a timeout, ends up here and returns null.
        return null;
    }

    /**
     * Clears the stored "hashValue" and returns the JSON text {"hash":"hashValue is null"}, which
     * callers can parse like a normal response. Returns null only if building that JSON throws.
     */
    private String errorString() {

        sharedPreferences.edit().putString("hashValue", null).apply();
        try {
            return new JSONObject().put("hash", "hashValue is null").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the response body into videoLocation 1024 bytes at a time, overwriting any existing
     * file, and returns true. On any exception it deletes videoLocation, so an interrupted
     * download leaves no partial file, and returns false.
     */
    public boolean DownloadVideo(File videoLocation, Uri videoUri) {

        try {
            URL url = new URL(videoUri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(REQUEST_METHOD);

            urlConnection.connect();

            FileOutputStream fileOutputStream = new FileOutputStream(videoLocation);
            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[1024];
            // getContentLength is -1 when the server sends no length; the value is only written to
            // the log.
            int fileSize = urlConnection.getContentLength();

            Log.i("Length", videoLocation.length() + " : " + fileSize);


            int bytesRead;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {

                fileOutputStream.write(buffer, 0, bytesRead);

            }

            fileOutputStream.close();
            inputStream.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();

            if (videoLocation.delete()) Log.i("TAG", "deleted");
            return false;

        }

    }

    /**
     * Runs getResponseFromHttpConnection for the URL in params[0] on AsyncTask's background
     * thread. Its own onPreExecute and onPostExecute only call super.
     */
    public static class getContentFromUrl extends AsyncTask<String, Void, String> {

        NetworkUtils networkUtils;

        public getContentFromUrl(Context context) {

            networkUtils = new NetworkUtils(context);
        }

        @Override
        protected String doInBackground(String... params) {

            String initialUrl = params[0];

            if (!initialUrl.startsWith("https://") && !initialUrl.startsWith("http://")) {
                initialUrl = "https://" + initialUrl;
            }
            Log.i("URL IS", initialUrl);

            return networkUtils.getResponseFromHttpConnection(initialUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }

    }

    /**
     * Only the first clip item is read. If it has no plain text, coerceToText turns it into text.
     * An empty clipboard, text that does not match, or any exception gives null.
     */
    public static String getUrl(ClipboardManager clipboardManager, Context context) {

        // returns the clipboard text only if it is an Instagram post link
        String url;

        try {

            ClipData clipData = clipboardManager.getPrimaryClip();

            if (clipData == null) {
                return null;
            } else {
                // Starts empty so that a null first item fails the contains check instead of
                // throwing.
                url = "";

                ClipData.Item item = clipData.getItemAt(0);
                if (item != null) {
                    CharSequence charSequence = item.getText();
                    if (charSequence == null) {
                        charSequence = item.coerceToText(context);
                    }
                    url = charSequence.toString();
                }

                if (url.contains("instagram.com/p/"))
                    return url;
            }


        } catch (Exception e) {
        }

        return null;
    }


}
