/*
 * Shows a draft's image slots as a horizontal pager and lets the user fill, replace or delete each
 * slot. The slots come from two parallel arrays on the MyListDraft: imageUrls holds server paths
 * and imageUris holds locally picked images. instantiateItem() builds each page from those arrays.
 * A tap on an image records the slot index on the form fragment and opens the crop screen, whose
 * result goes back to that fragment. A tap on a delete button either clears the slot at once or,
 * after a confirmation, goes through onDeleteClicked() and deleteImage() to remove it on the
 * server. Both delete paths write null into the shared draft arrays, so pages built later show an
 * empty slot.
 */
package com.valdaZa.goblockkingdomCAR.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.aut.LgnAct;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.BaseFormFragment;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageListAdapter extends PagerAdapter {
    private static final String TAG = ImageListAdapter.class.getSimpleName();

    private Context context;
    /**
     * Shared with the caller; the adapter writes into its image arrays in place, so a deletion
     * shows in the draft without any copy-back.
     */
    private MyListDraft gallery;
    /**
     * Receives the tapped slot index before cropping starts and is the fragment the crop result is
     * delivered to.
     */
    private BaseFormFragment listener;
    private LayoutInflater inflater;
    /**
     * Replaced by a new request on every server delete, so it holds only the latest one.
     */
    private StringRequest request;
    /**
     * Supplies the login check before a server delete and the user token sent with it.
     */
    private PrefsStore session;

    public ImageListAdapter(Context context,
                            MyListDraft gallery,
                            BaseFormFragment listener,
                            StringRequest request,
                            PrefsStore session) {
        this.context = context;
        this.gallery = gallery;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.request = request;
        this.session = session;
    }

    /**
     * A signed-out user is sent to the login screen and nothing is deleted.
     */
    private void onDeleteClicked(ImageButton button, int position, ImageView image) {
        // The connection is checked before the login state, so an offline user gets the toast even
        // when signed out.
        if (AppUtils.isNetworkAvailable(context)) {

            if (session.isLoggedIn()) {
                deleteImage(button, position, image);
            } else {
                Intent intent = new Intent(context, LgnAct.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the delete to the server and clears the slot only when the reply reports no error. The
     * button is disabled first so repeated taps can't queue duplicate requests. Every outcome
     * turns it back on: success, a server error message, an unparseable reply and a network
     * failure.
     */
    private void deleteImage(final ImageButton button, final int position, final ImageView image) {
        button.setEnabled(false);

        request = new StringRequest(
                Request.Method.POST,
                AppUtils.URL_MY_LIST_IMAGE_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "my_list_image_delete", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject json = new JSONObject(response);

                            // A false KEY_ERROR flag means the server removed the image; any other
                            // reply leaves the slot as it was and shows the server's message.
                            if (!json.getBoolean(AppUtils.KEY_ERROR)) {
                                // Both the remote URL and the local Uri are cleared. Otherwise
                                // instantiateItem() would still find one of them and redraw the
                                // image.
                                gallery.imageUrls[position] = null;
                                gallery.imageUris[position] = null;

                                // The button is re-enabled as well as hidden, so it is not left
                                // disabled if the same view is shown again.
                                button.setVisibility(View.GONE);
                                button.setEnabled(true);

                                image.setImageResource(R.drawable.ic_add_pic);
                                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                String error = json.getString(AppUtils.KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "my_list_image_delete", AppUtils.LOG_ERROR, error));
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                button.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON only logs the trace; the slot keeps
                            // its image and no message is shown.
                            e.printStackTrace();
                            button.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "my_list_image_delete", AppUtils.LOG_ERROR, error.getMessage()));
                button.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The draft's two uids and the slot position tell the server which image to
                // remove. The position is the same index the local arrays use.
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", gallery.componentViewUid);
                params.put("view_uid", gallery.viewUid);
                params.put("position", String.valueOf(position));
                params.put(AppUtils.KEY_APP_VIEW_UID, context.getString(R.string.app_view_uid));

                return params;
            }
        };

        // Goes through the app-wide queue under this tag instead of being sent directly.
        AppController.getInstance().addShortRetryRequest(request, "my_list_image_delete");
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View view = inflater.inflate(R.layout.list_my_list_image, container, false);

        final ImageHolder holder = new ImageHolder(view);
        view.setTag(holder);

        // imageUris must be at least as long as imageUrls, since getCount() counts only imageUrls.
        String imgUrl = gallery.imageUrls[position];
        Uri imgUri = gallery.imageUris[position];

        // A local Uri wins over a server URL, so an image picked but not yet uploaded replaces the
        // one already stored for that slot.
        if (imgUri != null) {
            holder.image.setImageURI(imgUri);
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (imgUrl != null) {
            // Server paths are relative and get the base URL prepended. The local variable stays
            // non-null, which the delete-button check below relies on.
            imgUrl = AppUtils.IMAGE_BASE_URL + imgUrl;
            Glide.with(context)
                    .load(imgUrl)
                    .apply(AppUtils.imageRequestOptions())
                    .into(holder.image);

            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Reset to hidden first, so only filled slots other than slot 0 show the button. Slot 0
        // gets the distinct border below and can't be deleted from this pager.
        holder.deleteButton.setVisibility(View.GONE);

        if ((imgUri != null || imgUrl != null) && position != 0) {
            holder.deleteButton.setVisibility(View.VISIBLE);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside MyListActivity the delete tap does nothing. In mode 0 the slot is
                    // cleared locally with no confirmation and no server call; any other mode asks
                    // first and then deletes on the server.
                    if (context instanceof MyListActivity) {
                        int mode = ((MyListActivity) context).getMode();

                        if (mode == 0) {
                            gallery.imageUrls[position] = null;
                            gallery.imageUris[position] = null;

                            holder.deleteButton.setVisibility(View.GONE);
                            holder.deleteButton.setEnabled(true);

                            holder.image.setImageResource(R.drawable.ic_add_pic);
                            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        } else {
                            final AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.my_list_delete_image_confirmation_title))
                                    .setMessage(context.getString(R.string.my_list_delete_image_confirmation_message))
                                    .setPositiveButton(context.getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    onDeleteClicked(holder.deleteButton, position, holder.image);
                                                }
                                            })
                                    .setNegativeButton(context.getString(R.string.no),
                                            null)
                                    .create();

                            dialog.setOnShowListener(AppUtils.createDialogShowListener(context, dialog));
                            dialog.show();
                        }
                    }
                }
            });
        }

        if (position == 0) {
            holder.image.setBackgroundResource(R.drawable.my_list_main_image_border);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int aspectX = context.getResources().getInteger(R.integer.my_list_image_aspect_x);
                int aspectY = context.getResources().getInteger(R.integer.my_list_image_aspect_y);

                // The index must be stored before the crop screen opens; otherwise the fragment
                // can't tell which slot the cropped image belongs to.
                listener.setImageIndex(position);

                // Passing the fragment to start() routes the crop result to that fragment's
                // onActivityResult rather than to the activity's. The aspect ratio comes from
                // integer resources.
                CropImage.activity()
                        .setAspectRatio(aspectX, aspectY)
                        .start(context, listener);
            }
        });

        // The page view is also returned as the key object, which isViewFromObject() compares by
        // equality.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        Glide.with(context).clear((ImageView) object);
        super.destroyItem(container, position, object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the page view; the draft arrays keep their values for when the page is
        // rebuilt.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem() returns the page view itself, so identity of view and key is the match.
        return view.equals(object);
    }

    @Override
    public int getCount() {
        // The count follows imageUrls alone, so a slot whose only image is a local Uri still needs
        // a matching imageUrls entry, even a null one.
        return gallery.imageUrls.length;
    }

    /**
     * Caches a page's image and delete button; it is stored as the page view's tag.
     */
    public static class ImageHolder {
        public final ImageView image;
        public final ImageButton deleteButton;

        public ImageHolder(View view) {
            this.image = (ImageView) view.findViewById(R.id.image);
            this.deleteButton = (ImageButton) view.findViewById(R.id.delete);
        }
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 38% of the pager width, so about two and a half slots are visible at
        // once (1 / 0.38 ≈ 2.6).
        return 0.38f;
    }
}
