/*
 * Collects a ppob list entry on one scrolling form (images, name, category and sub-category,
 * description, optional price), stores it in the draft that MyListActivity supplies and posts it
 * to the server. formState is that draft. It is filled from PrefsStore on the first view creation
 * and redrawn into the form by bindCategoryText. submitForm validates the form and calls
 * createPpob. A successful reply that carries a list starts one uploadImage per filled image slot.
 * Each upload reply clears its flag in imageUploading and calls finishIfUploadsDone, which closes
 * the activity with RESULT_OK once no flag is left.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.adapter.ImageListAdapter;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListPpobFragment extends BaseFormFragment {
	private static final String TAG = MyListPpobFragment.class.getSimpleName();

	/**
	 * Holds the most recently created request. Each uploadImage overwrites it, so after several
	 * uploads start, only the last one is reachable from here.
	 */
	private StringRequest request;
	/**
	 * Draft object taken from MyListActivity.getList in initViews. The form fields are copied into
	 * it on submit, and both request bodies are built from it.
	 */
	private MyListDraft formState;
	private ImageListAdapter pagerAdapter;

	private PrefsStore session;
	private ProgressDialog progressDialog;

	/**
	 * True when the draft should be loaded from PrefsStore on the next onCreateView. It is set in
	 * onCreate and onDestroy and cleared after the first load. When the view is rebuilt on return
	 * from the category back stack, selections already in the draft are therefore not overwritten.
	 */
	private boolean needsInit = true;

	/**
	 * Image slot that the next crop result fills. It holds whatever setImageIndex last stored.
	 */
	private int imageIndex;

	private FormViews views;

	private View rootView;

	public MyListPpobFragment() {
		// Without this flag the framework never calls onCreateOptionsMenu, and the check item that
		// submits the form would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needsInit = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_my_list_ppob, container, false);
		views = new FormViews(rootView);
		// Keeps the holder reachable from the root view, so view lookups happen once per
		// inflation.
		rootView.setTag(views);
		// Must run before the needsInit block, because that block reads session and formState, and
		// initViews assigns both.
		initViews();

		if (needsInit) {
			needsInit = false;

			session.loadCategory(formState);
			session.loadLocation(formState);
			bindCategoryText();
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves both offsets; for example, a form scrolled down by 840 pixels is stored as {0,
		// 840}.
		int[] position = {views.scrollView.getScrollX(), views.scrollView.getScrollY()};
		outState.putIntArray("SCROLL_POSITION", position);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (null != savedInstanceState) {
			final int[] position = savedInstanceState.getIntArray("SCROLL_POSITION");

			if (null != position) {
				// Posted rather than run at once, so the scroll happens after the restored content
				// has been laid out and the ScrollView has height to scroll into.
				views.scrollView.post(new Runnable() {
					@Override
					public void run() {
						views.scrollView.scrollTo(position[0], position[1]);
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bindCategoryText();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				// Stores the cropped image in the slot chosen through setImageIndex. Setting the
				// adapter again makes the pager rebuild its pages and show the new image.
				formState.imageUris[imageIndex] = result.getUri();
				views.imagePager.setAdapter(pagerAdapter);

				// Only slot 0 is required by validateForm, so only filling it clears the image
				// error.
				if (imageIndex == 0) {
					views.imageError.setVisibility(View.INVISIBLE);
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();
				// Only logged; the slot keeps its previous URI.
				Log.e(AppUtils.LOG_TAG, error.getMessage());
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelled when the screen is destroyed, not when it stops, so a save or upload that
		// finishes while the user is away still closes the screen. BaseFormFragment cancels
		// every image upload, not only the request the field holds last.
		if (null != request) {
			request.cancel();
		}

		super.onDestroy();
		// Makes the draft reload from PrefsStore if this instance gets a new view later.
		needsInit = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Picks one of two menu resources from the PrefsStore flag; both are handled through the
		// same R.id.check branch below.
		inflater.inflate(session.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.check:
				// The keyboard is hidden before validation so field errors set by validateForm are
				// not covered.
				AppUtils.hideKeyboard(getActivity());
				submitForm(item);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setImageIndex(int index) {
		imageIndex = index;
	}

	private void initViews() {
		// formState is assigned only under MyListActivity; under any other host it keeps its
		// previous value.
		if (getActivity() instanceof MyListActivity) {
			formState = ((MyListActivity) getActivity()).getList();
		}

		session = new PrefsStore(getActivity());

		views.categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategoryScreen();
			}
		});

		views.subCategoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSubCategoryScreen();
			}
		});

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);

		// The adapter receives the request field's value at this moment, not later reassignments
		// made by createPpob or uploadImage.
		pagerAdapter = new ImageListAdapter(getContext(), formState, this, request, session);
		views.imagePager.setAdapter(pagerAdapter);

		// Each of the five watchers clears its layout's error once the user edits that field, so
		// errors from the last submit disappear field by field.
		views.listName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				views.listNameLayout.setErrorEnabled(false);
			}
		});

		views.description.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				views.descriptionLayout.setErrorEnabled(false);
			}
		});

		views.category.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				views.categoryLayout.setErrorEnabled(false);
			}
		});

		views.subCategory.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				views.subCategoryLayout.setErrorEnabled(false);
			}
		});

		views.price.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				views.priceLayout.setErrorEnabled(false);
			}
		});

		AppUtils.styleButton(getContext(), views.categoryButton);
		AppUtils.styleButton(getContext(), views.subCategoryButton);
	}

	private void submitForm(MenuItem menuItem) {
		// Disabled at once so a second tap cannot send a duplicate create while this one is in
		// progress. Every path below that sends no request re-enables it at the end.
		menuItem.setEnabled(false);

		if (validateForm()) {
			if (AppUtils.isNetworkAvailable(getActivity())) {
				if (session.isLoggedIn()) {
					String title = views.listName.getText().toString();
					String description = views.description.getText().toString();
					boolean purchasable = views.purchasable.isChecked();
					String strPrice = views.price.getText().toString();

					long price = 0;
					// An empty price becomes 0. This case is reachable only when purchasable is
					// unchecked, because validateForm rejects an empty price otherwise. For
					// example, "1500" becomes 1500L.
					if (0 < strPrice.length()) {
						price = Long.parseLong(strPrice);
					}

					formState.title = title;
					formState.content = description;
					formState.purchasable = purchasable;
					formState.price = price;

					// The chosen category and location are written back to PrefsStore, so the next
					// new form starts with them through loadCategory and loadLocation.
					session.saveCategory(formState);
					session.saveLocation(formState);

					// the menu item stays disabled until the request completes
					createPpob(menuItem);
					return;
				} else {
					Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
			}
		}

		menuItem.setEnabled(true);
	}

	private void createPpob(final MenuItem menuItem) {
		request = new StringRequest(Request.Method.POST, AppUtils.URL_CREATE_MY_LIST_PPOB,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", "create_my_list_ppob", AppUtils.LOG_RESPONSE, response));

						try {
							JSONObject responseJson = new JSONObject(response);
							boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);

							if (!error) {
								// With a list in the reply, images are uploaded against its
								// view_uid and title. Without one, the screen closes straight away
								// and no image is sent.
								if (!responseJson.isNull("list")) {
									JSONObject listJson = responseJson.getJSONObject("list");
									String listViewUid = listJson.getString("view_uid");
									String listTitle = listJson.getString("title");
									// imageUploading marks uploads still in flight, not finished
									// ones. A slot is set true just before its upload starts and
									// set back to false when that upload answers.
									// finishIfUploadsDone waits until every slot is false.
									formState.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];

									// Example: if only slots 0 and 2 hold URIs, two uploads start
									// and flags 0 and 2 are true. The call below then returns
									// early, the first reply clears one flag, and the second reply
									// closes the screen. Replies cannot arrive inside this loop,
									// because Volley delivers them on the main thread after this
									// callback returns.
									for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
										if (formState.imageUris[i] != null) {
											formState.imageUploading[i] = true;
											uploadImage(menuItem, listViewUid, listTitle, i);
										} else {
											formState.imageUploading[i] = false;
										}
									}

									// Needed for the case where the loop started no upload at all.
									finishIfUploadsDone();
								} else {
									// The list was created but no list object came back, so the
									// result is reported as success without image uploads.
									getActivity().setResult(Activity.RESULT_OK);
									getActivity().finish();
								}
							} else {
								String message = responseJson.getString(AppUtils.KEY_MESSAGE);

								Log.e(TAG, String.format("[%s][%s] %s", "create_my_list_ppob", AppUtils.LOG_ERROR, message));
								Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

								// A server-side rejection lets the user correct the form and
								// submit again.
								menuItem.setEnabled(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							menuItem.setEnabled(true);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, String.format("[%s][%s] %s", "create_my_list_ppob", AppUtils.LOG_ERROR, error.getMessage()));
						menuItem.setEnabled(true);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put(AppUtils.KEY_TOKEN, session.getUserToken());
				params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
				params.put("component_view_uid", formState.componentViewUid);
				params.put("title", formState.title);
				params.put("content", formState.content);
				// categoryIndex is a position in AppUtils.Category.values(), and subCategoryIndex
				// is a position within that category's getSubCategories(). For example, indexes 2
				// and 1 send the ids of values()[2] and of values()[2].getSubCategories()[1].
				params.put("category_id", String.valueOf(AppUtils.Category.values()[formState.categoryIndex].getId()));
				params.put("sub_category_id", String.valueOf(AppUtils.Category.values()[formState.categoryIndex].getSubCategories()[formState.subCategoryIndex].getId()));
				// The flag is sent as "1" or "0", and the price as its decimal string.
				params.put("purchasable", formState.purchasable ? "1" : "0");
				params.put("price", String.valueOf(formState.price));

				// Sent only when the draft has a parent, so the key is otherwise absent from the
				// body.
				if (null != formState.parentViewUid) {
					params.put("parent_view_uid", formState.parentViewUid);
				}

				params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

				return params;
			}
		};

		AppController.getInstance().addShortRetryRequest(request, "create_my_list_ppob");
	}

	private void uploadImage(final MenuItem menuItem, final String listViewUid, final String title, final int index) {
		// One shared dialog covers all uploads; showProgress avoids showing it again when it is
		// already up.
		progressDialog.setMessage(getResources().getString(R.string.upload_image));
		showProgress();

		request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_RESPONSE, response));

						try {
							JSONObject responseJson = new JSONObject(response);
							boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);

							if (error) {
								String message = responseJson.getString(AppUtils.KEY_MESSAGE);

								Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, message));
								// The create succeeded, so a failed image still clears its flag
								// below and the screen can still close. Re-enabling the item only
								// matters if another upload keeps the screen open.
								menuItem.setEnabled(true);
							}

							// Every branch, including server error, JSON failure and network
							// error, clears this slot and calls finishIfUploadsDone. A failed
							// image therefore never leaves the screen waiting.
							formState.imageUploading[index] = false;
							finishIfUploadsDone();
						} catch (JSONException e) {
							e.printStackTrace();
							menuItem.setEnabled(true);
							formState.imageUploading[index] = false;
							finishIfUploadsDone();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, error.getMessage()));
						menuItem.setEnabled(true);
						formState.imageUploading[index] = false;
						finishIfUploadsDone();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The extension is taken from the file path of the slot's URI and sent both to
				// encodeBitmap and as image_type.
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(formState.imageUris[index].getPath())).toString());

				Bitmap bitmap = null;

				try {
					// The image is decoded and scaled down to the configured maximum width and
					// height before encoding, all on Volley's call to getParams. If getBitmap
					// throws IOException, bitmap stays null.
					bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), formState.imageUris[index]);
					bitmap = AppUtils.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
				} catch (IOException e) {
					e.printStackTrace();
				}

				String encodedImage = AppUtils.encodeBitmap(bitmap, extension);
				Map<String, String> params = new HashMap<>();
				params.put(AppUtils.KEY_TOKEN, session.getUserToken());
				params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
				params.put("title", title);
				params.put("view_uid", listViewUid);
				params.put("image", encodedImage);
				params.put("image_type", extension);
				// The slot number becomes the image's position, so gaps between filled slots are
				// kept; for example, images in slots 0 and 2 are sent with positions 0 and 2.
				params.put("position", String.valueOf(index));
				params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

				return params;
			}
		};

		AppController.getInstance().addShortRetryRequest(request, "save_my_list_image");
	}

	private void bindCategoryText() {
		// -1 means nothing has been chosen, and the field is cleared.
		if (formState.categoryIndex != -1) {
			views.category.setText(AppUtils.Category.values()[formState.categoryIndex].getName());
		} else {
			views.category.setText(null);
		}

		if (formState.subCategoryIndex != -1) {
			// The sub-category name is looked up inside the selected category, because
			// subCategoryIndex is relative to categoryIndex.
			views.subCategory.setText(AppUtils.Category.values()[formState.categoryIndex].getSubCategories()[formState.subCategoryIndex].getName());
		} else {
			views.subCategory.setText(null);
		}

		// Resetting the adapter rebuilds the image pages from formState's current URIs.
		views.imagePager.setAdapter(pagerAdapter);
	}

	private void openCategoryScreen() {
		AppUtils.hideKeyboard(getActivity());

		// replace with addToBackStack destroys this view but keeps the fragment. Popping back
		// rebuilds the view, and onResume rebinds the chosen category.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		CategoryFragment newFragment = new CategoryFragment();
		fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
		fragmentTransaction.replace(R.id.container, newFragment);
		fragmentTransaction.addToBackStack(newFragment.getClass().getName());
		fragmentTransaction.commit();
	}

	private void openSubCategoryScreen() {
		AppUtils.hideKeyboard(getActivity());

		// A sub-category list only exists within a category, so without one only a toast is shown.
		if (formState.categoryIndex != -1) {
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			SubCategoryFragment newFragment = new SubCategoryFragment();
			fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
			fragmentTransaction.replace(R.id.container, newFragment);
			fragmentTransaction.addToBackStack(newFragment.getClass().getName());
			fragmentTransaction.commit();
		} else {
			Toast.makeText(getContext(), R.string.my_list_form_not_select_category, Toast.LENGTH_SHORT).show();
		}
	}

	private boolean validateForm() {
		String emptyError = getString(R.string.form_error_empty);
		String minLengthError = getString(R.string.form_error_min_length);
		// Every check runs without returning early, so all invalid fields show their errors in one
		// pass.
		boolean valid = true;

		String name = getString(R.string.my_list_form_ppob_name);
		int minNameLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
		// Empty and too-short input get different messages. For example, with a minimum of 5, an
		// empty name gets the empty error and a 3-character name gets the minimum-length error
		// with 5 filled in.
		if (0 == views.listName.length()) {
			views.listNameLayout.setError(String.format(emptyError, name));
			valid = false;
		} else if (minNameLength > views.listName.length()) {
			views.listNameLayout.setError(String.format(minLengthError, name, minNameLength));
			valid = false;
		}

		String description = getString(R.string.my_list_form_ppob_description);
		int minDescriptionLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
		if (0 == views.description.length()) {
			views.descriptionLayout.setError(String.format(emptyError, description));
			valid = false;
		} else if (minDescriptionLength > views.description.length()) {
			views.descriptionLayout.setError(String.format(minLengthError, description, minDescriptionLength));
			valid = false;
		}

		String category = getString(R.string.my_list_form_ppob_category);
		if (formState.categoryIndex == -1) {
			views.categoryLayout.setError(String.format(emptyError, category));
			valid = false;
		}

		String subCategory = getString(R.string.my_list_form_ppob_sub_category);
		if (formState.subCategoryIndex == -1) {
			views.subCategoryLayout.setError(String.format(emptyError, subCategory));
			valid = false;
		}

		boolean purchasable = views.purchasable.isChecked();
		// A price is required only for purchasable entries.
		if (purchasable) {
			String price = getString(R.string.my_list_form_ppob_price);
			if (0 == views.price.length()) {
				views.priceLayout.setError(String.format(emptyError, price));
				valid = false;
			}
		}

		// Only the first image slot is mandatory; the other slots may stay empty.
		if (null == formState.imageUris[0]) {
			String image = getString(R.string.my_list_form_image);

			views.imageError.setVisibility(View.VISIBLE);
			views.imageError.setText(String.format(emptyError, image));

			valid = false;
		}

		return valid;
	}

	// Closes the screen unless an image upload is still pending.
	private void finishIfUploadsDone() {
		// The pending-flag check runs only while the progress dialog is showing; with the dialog
		// hidden, the screen closes at once.
		if (progressDialog.isShowing()) {
			boolean uploadDone = true;

			for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
				if (formState.imageUploading[i]) {
					uploadDone = false;
				}
			}

			if (!uploadDone) {
				return;
			}
		}

		progressDialog.dismiss();
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	private void showProgress() {
		// The guard keeps a second show call off a dialog that is already showing when several
		// uploads start in a row.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Holds the form's views, found once from the inflated layout. Every field is final, so each
	 * new view inflation creates a new holder.
	 */
	public static class FormViews {
		public final ScrollView scrollView;
		public final ViewPager imagePager;
		public final TextView imageError;
		public final TextInputEditText listName;
		public final TextInputLayout listNameLayout;
		public final Button categoryButton;
		public final TextInputEditText category;
		public final TextInputLayout categoryLayout;
		public final Button subCategoryButton;
		public final TextInputEditText subCategory;
		public final TextInputLayout subCategoryLayout;
		public final TextInputEditText description;
		public final TextInputLayout descriptionLayout;
		public final CheckBox purchasable;
		public final TextInputEditText price;
		public final TextInputLayout priceLayout;

		public FormViews(View view) {
			this.scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
			this.imagePager = (ViewPager) view.findViewById(R.id.image_pager);
			this.imageError = (TextView) view.findViewById(R.id.image_error);
			this.listName = (TextInputEditText) view.findViewById(R.id.list_name);
			this.listNameLayout = (TextInputLayout) view.findViewById(R.id.list_name_layout);
			this.categoryButton = (Button) view.findViewById(R.id.list_category_button);
			this.category = (TextInputEditText) view.findViewById(R.id.list_category);
			this.categoryLayout = (TextInputLayout) view.findViewById(R.id.list_category_layout);
			this.subCategoryButton = (Button) view.findViewById(R.id.list_sub_category_button);
			this.subCategory = (TextInputEditText) view.findViewById(R.id.list_sub_category);
			this.subCategoryLayout = (TextInputLayout) view.findViewById(R.id.list_sub_category_layout);
			this.description = (TextInputEditText) view.findViewById(R.id.list_description);
			this.descriptionLayout = (TextInputLayout) view.findViewById(R.id.list_description_layout);
			this.purchasable = (CheckBox) view.findViewById(R.id.list_purchasable);
			this.price = (TextInputEditText) view.findViewById(R.id.list_price);
			this.priceLayout = (TextInputLayout) view.findViewById(R.id.list_price_layout);
		}
	}
}
