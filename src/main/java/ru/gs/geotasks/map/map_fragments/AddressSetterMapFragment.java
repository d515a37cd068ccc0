/*
 * Lets the user pick one location for a task point, either by typing an address or by tapping,
 * long-pressing or dragging on the map, and returns the chosen address, coordinates and zoom to
 * the hosting activity as an activity result. Typed text starts a forward geocode in a background
 * task, and its answers fill the autocomplete drop-down. Map taps start a reverse geocode, and its
 * answer fills either the text field or the drop-down. A single mode field decides how each text
 * change is handled, so code that sets the text itself switches the mode first. The confirmed
 * address, position and zoom are kept apart from what is on screen, so finishActivity can tell
 * whether anything changed and ask before saving.
 */
package ru.gs.geotasks.map.map_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JIssuePoint;

/**
 * Works with one marker: every path that reads or moves the point uses the first inner item or the
 * first visible marker.
 */
public class AddressSetterMapFragment extends BaseMapFragment<JIssuePoint> implements
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerDragListener,
        BasePoint.ReverseGeocodeCallback {

    /**
     * The progress bar and the magnifier image share one slot, and showProgress makes exactly one
     * of them visible.
     */
    ProgressBar mAddressProgressBar;
    ImageView mAddressFindImageView;
    AutoCompleteTextView addressEdit;
    ImageButton addressDeleteImageBtn;
    /**
     * Created in onCreate rather than onCreateView, so with the retained instance its suggestions
     * outlive the rebuilt views.
     */
    AddressEditAdapter addressEditAdapter;

    /**
     * Задача геокодирования в фоне
     * Создается при изменении адреса
     */
    GeocodeTask mGeocodeTask;

    /**
     * Номер последнего запроса обратного геокодирования
     */
    private int mReverseGeocodeRequest;

    /**
     * Интерфейс для обмена данными между активити и фрагментом
     */
    public interface AddressSetterMapFragmentInteraction {
        /**
         * Получить список зума
         * @return список со значением зума для запоминания
         */
        List<Integer> getZoomList();
    }

    /**
     * Режим по умолчанию
     */
    private final int DEFAULT_USER_MODE = -1;

    /**
     * Режим ручного редактирования адреса
     */
    private final int ADDRESS_EDIT_USER_MODE = 1;

    /**
     * Режим в котором пользователь как-то повлиял на точку, сдвинул, перенес,
     */
    private final int POINT_EDIT_USER_MODE = 2;

    /**
     * Режим при котором адрес был вставлен
     */
    private final int ADDRESS_INSERTED_USER_MODE = 3;

    /**
     * Текущий режим работы с адресом
     */
    private int mCurrentUserMode = DEFAULT_USER_MODE;

    /**
     * Последняя координата на карте к которой обращался пользователь
     * (установка маркера, тычек, клик мыши и т.п.)
     */
    private LatLng mLastPosition = null;

    /**
     * Последний установленный зум
     */
    private Integer mLastZoom;

    /**
     * Подтвержденное местоположение
     */
    private LatLng mConfirmedPosition;

    /**
     * Подтвержденный адрес
     */
    private String mConfirmedAddress;

    /**
     * Подтвержденный зум
     */
    private Integer mConfirmedZoom;

    /**
     * Связь с активити для получения списка зума
     */
    private AddressSetterMapFragmentInteraction mAddressSetterMapFragmentInteraction;

    /**
     * Empty public constructor, which the framework needs in order to recreate the fragment.
     */
    public AddressSetterMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Фрагмент сохраняется при пересоздании активити
        setRetainInstance(true);
        // Создание адаптера для выпадашки с адресами
        addressEditAdapter = new AddressEditAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Puts the address field above the map in the base fragment's top container, wires its
        // listeners, and binds the hosting activity as the zoom-list provider.
        getActivity().setTitle(getString(R.string.location));
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup topContainer = (ViewGroup) rootView.findViewById(R.id.base_map_fragment_top_container);
        // Inflated with attachToRoot false and then added explicitly, so the container's layout
        // params apply to the field.
        View mapAddress = inflater.inflate(R.layout.map_address_field, topContainer, false);
        topContainer.addView(mapAddress);
        addressEdit = (AutoCompleteTextView) mapAddress.findViewById(R.id.address_edit_text);
        addressDeleteImageBtn = (ImageButton) mapAddress.findViewById(R.id.clear_address_btn);
        addressDeleteImageBtn.setOnClickListener(getOnClickListenerForClearAddressBtn());
        mAddressProgressBar = (ProgressBar) mapAddress.findViewById(R.id.progress_address_btn);
        mAddressFindImageView = (ImageView) mapAddress.findViewById(R.id.address_find_image_view);
        // The adapter survives view recreation, so a rebuilt field shows the same suggestions.
        addressEdit.setAdapter(addressEditAdapter);
        addressEdit.setOnEditorActionListener(getEditorActionListenerForAddressEditView());
        addressEdit.setOnItemClickListener(getOnItemClickListenerForAddressEditView());
        addressEdit.addTextChangedListener(getTextWatcherForAddressEditView());
        locateToMarkers.setImageResource(R.drawable.ic_show_single);

        // The hosting activity must implement AddressSetterMapFragmentInteraction, or this cast
        // throws ClassCastException; finishActivity reads the zoom list through this reference.
        mAddressSetterMapFragmentInteraction = (AddressSetterMapFragmentInteraction) getActivity();

        return rootView;
    }

    /**
     * Обработчик нажатия на крестик, очищает поле ввода и все данные
     */
    private View.OnClickListener getOnClickListenerForClearAddressBtn() {
        // Confirmed values are reset before the text is cleared; the empty text then also reaches
        // afterTextChanged, which repeats much of the same clearing.
        return v -> {
            mConfirmedAddress = null;
            mConfirmedPosition = null;
            // Обнулить задачу геокодирования
            cancelGeocode();
            // Режим - по умолчанию
            mCurrentUserMode = DEFAULT_USER_MODE;
            // Спрятать клавиатуру на всякий случай
            hideKeyboard();
            // Очистить все маркеры
            clearData();
            // Очистить текстовое поле
            addressEdit.setText("");
            // Очистить адаптер с адресами
            addressEditAdapter.clear();
            // Спрятать кружок ожидания и отобразить значок лупы поиска
            showProgress(false);
        };
    }

    /**
     * Спрятать клавиатуру
     */
    private void hideKeyboard() {
        // Hides the keyboard for the window that holds the address field; the flag 0 sets no extra
        // hide conditions.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
    }

    /**
     * Показать кружок ожидания взамен иконки лупы
     *
     * @param inProcessing надо ли показывать кружок ожидания или лупу
     */
    private void showProgress(boolean inProcessing) {
        // After each call exactly one indicator is visible, and GONE frees the space for the
        // other.
        if (inProcessing) {
            mAddressFindImageView.setVisibility(View.GONE);
            mAddressProgressBar.setVisibility(View.VISIBLE);
        } else {
            mAddressFindImageView.setVisibility(View.VISIBLE);
            mAddressProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Обработчик нажатия Enter, прячет экранную клавиатуру
     */
    private TextView.OnEditorActionListener getEditorActionListenerForAddressEditView() {
        // Returns true for every action, so the field consumes them and the keyboard's default
        // handling does not run; only Done or Enter also hide the keyboard.
        return (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                hideKeyboard();
            }
            return true;
        };
    }

    /**
     * Обработчик выбора элемента в выпадающем списке
     */
    private AdapterView.OnItemClickListener getOnItemClickListenerForAddressEditView() {
        // In address-edit mode the chosen suggestion moves the marker and becomes the confirmed
        // position. In other modes the pick only confirms where the marker already is, which needs
        // at least one inner item or get(0) throws. In both cases the mode returns to default and
        // the current field text becomes the confirmed address.
        return (parent, view, position, id) -> {
            // В режиме редактирования адреса
            // обновляем данные в маркере
            if (mCurrentUserMode == ADDRESS_EDIT_USER_MODE) {
                setNewPoint(addressEditAdapter.getItemCoordinates(position));
                mConfirmedPosition = addressEditAdapter.getItemCoordinates(position);
            }
            // Иначе подтверждаем текущее положение маркера
            else {
                mConfirmedPosition = getInnerItems().get(0).getLatLng();
            }

            // Убираем клавиатуру
            hideKeyboard();
            // Сбрасываем фокус с поля ввода текста
            addressEdit.clearFocus();
            // Возвращаемся в дефолтный режим
            mCurrentUserMode = DEFAULT_USER_MODE;
            // Запоминаем адрес
            mConfirmedAddress = addressEdit.getText().toString();
        };
    }

    /**
     * Выставить новым положение маркера и центр карты
     * @param latLng новый центр карты и новое местоположение маркера
     */
    private void setNewPoint(LatLng latLng) {
        // Если маркеров нет, добавляем новый
        if (!getVisibleMarkers().isEmpty()) {
            // Reuses the first inner item and moves its marker, so only one point exists at a
            // time.
            JIssuePoint point = getInnerItems().get(0);
            point.setPosition(latLng);
            changeMarkerPosition(point);
        } else {
            // The new point gets the current time in milliseconds as its first argument and no
            // address; cluster() then places it on the map.
            addSingleMarker(new JIssuePoint(System.currentTimeMillis(), latLng, null));
            cluster();
        }
            // Плавненько ведем камеру на нужную точку маркера
        getMapAsync(googleMap -> googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom)));
        }

        /**
         * Поиск адреса по мере ввода данных
         */
        private TextWatcher getTextWatcherForAddressEditView () {
            // Only afterTextChanged acts. Non-empty text is handled by mode: point-edit renames
            // the marker and the user row without geocoding; inserted consumes one change made by
            // code by falling back to default; any other mode switches to address-edit and starts
            // a forward geocode. For example, installMarkers sets inserted mode and then the text,
            // so that change only resets the mode, and the next keystroke starts a search.
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().isEmpty()) {
                        addressDeleteImageBtn.setVisibility(View.VISIBLE);
                        if (mCurrentUserMode == POINT_EDIT_USER_MODE) {
                            // Expects a point to exist, which onMapClick places when it sets this
                            // mode.
                            JIssuePoint point = getInnerItems().get(0);
                            Marker tempMarker = getMarkerByItem(point);
                            if (tempMarker != null) {
                                tempMarker.setTitle(s.toString());
                            }
                            // Keeps the highlighted first row of the drop-down in step with the
                            // typed text; does nothing while no user row exists.
                            addressEditAdapter.changeUserItemAddress(s.toString());
                        } else if (mCurrentUserMode != ADDRESS_INSERTED_USER_MODE) {
                            // Default mode also becomes address-edit here, so a later item pick
                            // moves the marker to the chosen suggestion.
                            mCurrentUserMode = ADDRESS_EDIT_USER_MODE;
                            addressEditAdapter.changeUserItemAddress(s.toString());
                            runGeocode();
                        }
                        else {
                            // Inserted mode marks text set by code; this consumes it without
                            // geocoding, so only the next change starts a search.
                            mCurrentUserMode = DEFAULT_USER_MODE;
                        }
                    } else {
                        // Empty text drops the marker, the suggestions, the confirmed address and
                        // position, and any running search, while the confirmed zoom is left
                        // unchanged.
                        mCurrentUserMode = DEFAULT_USER_MODE;
                        addressDeleteImageBtn.setVisibility(View.GONE);
                        mConfirmedAddress = null;
                        mConfirmedPosition = null;
                        clearData();
                        addressEditAdapter.clear();
                        cancelGeocode();
                        showProgress(false);
                    }
                }
            };
        }

        /**
         * Запустить задачу геокодирования, предварительно отменив предыдущую если она жива
         */
        private void runGeocode () {
            // Cancelling first keeps at most one forward geocode live; a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so its stale results never reach the adapter.
            cancelGeocode();
            mGeocodeTask = new GeocodeTask();
            mGeocodeTask.execute();
        }

        private void cancelGeocode () {
            // cancel(true) may interrupt the worker thread; calling it on a task that has already
            // finished has no effect.
            if (mGeocodeTask != null) {
                mGeocodeTask.cancel(true);
            }
        }

        @Override
        protected void setUpMap () {
            // Registers this fragment for clicks, long clicks and marker drags, and enables the
            // my-location layer only when permission is already granted. It also records the zoom
            // on each camera change, cast to int, so a zoom of 15.8 is stored as 15.
            super.setUpMap();
            getMapAsync((googleMap) -> {
                googleMap.setOnMarkerDragListener(this);
                googleMap.setOnMapClickListener(this);
                googleMap.setOnMapLongClickListener(this);
                if (ApplicationPermission.LocationPermission.isAllowed()) {
                    googleMap.setMyLocationEnabled(true);
                }
                googleMap.setOnCameraChangeListener(cameraPosition -> mLastZoom = (int) cameraPosition.zoom);
            });
        }

        @Override
        public void onClusterMarkerClick (JIssuePoint dataItem){
            // Opens the info window that shows the marker title; getMarkerByItem must find a
            // marker here, or this throws NullPointerException.
            getMarkerByItem(dataItem).showInfoWindow();
        }

        @Override
        protected boolean needSetUpCameraTarget () {
            // installMarkers positions the camera itself.
            return false;
        }

        @Override
        protected void installMarkers (List < JIssuePoint > mItems) {
            // Camera order of preference: the first item's position at its own zoom; then the last
            // known device location at DEFAULT_ZOOM; then the camera position saved in preferences
            // at the saved zoom; and (0, 0) at that zoom when nothing is saved.
            super.installMarkers(mItems);
            // Переместить камеру на точку
            if (!mItems.isEmpty() && mItems.get(0).getPosition() != null) {
                // Remembered as the fallback coordinate when a later reverse geocode or search
                // finds no marker.
                mLastPosition = mItems.get(0).getPosition();
                getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLastPosition, mItems.get(0).getZoom())));
            } else {
                getMapAsync(googleMap -> {
                    Location currentLocation = MyApp.getLastKnownLocation();
                    if (currentLocation == null) {
                        LatLng mapCameraPos = MyApp.getMapCameraPositionFromPreferences();
                        float zoom = MyApp.getMapCameraZoom();
                        if (mapCameraPos == null) {
                            mapCameraPos = new LatLng(0, 0);
                        }
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCameraPos, zoom));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), DEFAULT_ZOOM)
                        );
                    }
                });
            }
            // Модифицируем строку с адресом
            if (!mItems.isEmpty()) {
                // Если дали адрес для редактирования
                if (mItems.get(0).address != null) {
                    // Set before setText, so afterTextChanged treats this change as inserted and
                    // does not start a forward geocode.
                    mCurrentUserMode = ADDRESS_INSERTED_USER_MODE;
                    addressEdit.setText(mItems.get(0).address);
                    // Puts the cursor after the last character so that editing continues at the
                    // end.
                    addressEdit.setSelection(addressEdit.getText().length());
                    mConfirmedAddress = mItems.get(0).address;
                }
                // Дали координаты записанные в маркере
                mConfirmedPosition = mItems.get(0).getPosition();
                mConfirmedZoom = mItems.get(0).getZoom();
            }
            // Если маркера не дали принудительно, показываем клавиатуру
            else {
                // Установить фокус в строку ввода адреса и показать клавиатуру
                if (addressEdit.requestFocus()) {
                    // The keyboard is forced visible only when focus was actually taken, so the
                    // user can type an address at once.
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        }

        /**
         * Вернуть результат в активити и закрыть её
         */
        public void finishActivity () {
            // Chooses among three outcomes. With no marker and no text it cancels. Otherwise it
            // asks whether to save when the text differs from the confirmed address or the marker
            // differs from the confirmed position; with no difference it returns the confirmed
            // values directly. For example, with a confirmed point of (55.75, 37.61) and the
            // marker dragged to (55.76, 37.61), the latitudes differ and the dialog appears.
            Intent intent = new Intent();
            JIssuePoint jIssuePoint = null;
            boolean needShowSaveQuestion = false;
            String addressForCheck = null;
            if (!getVisibleMarkers().isEmpty()) {
                // Only the first visible marker is examined.
                jIssuePoint = getItemByMarker(getVisibleMarkers().iterator().next());
            }
            if (addressEdit.getText() != null && !addressEdit.getText().toString().isEmpty()) {
                addressForCheck = addressEdit.getText().toString();
            }
            // Если адрес пустой и JIssuePoint равен null, то выходим без результата просто
            if (addressForCheck == null && jIssuePoint == null) {
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            } else {
                // Если адрес был и он не равен подтвержденному значению, то надо спрашивать пользователя
                if (addressForCheck != null) {
                    if (mConfirmedAddress == null || !addressForCheck.equals(mConfirmedAddress)) {
                        needShowSaveQuestion = true;
                    }
                }
                // Если в маркере произошли изменения
                if (jIssuePoint != null && (mConfirmedPosition == null || jIssuePoint.getLatLng().longitude != mConfirmedPosition.longitude
                        || jIssuePoint.getLatLng().latitude != mConfirmedPosition.latitude)) {
                    // The doubles are compared with !=, so any movement, however small, counts as
                    // a change, and a marker with no confirmed position always counts.
                    needShowSaveQuestion = true;
                }
                if (needShowSaveQuestion) {
                    final String finalAddressForCheck = addressForCheck;
                    final JIssuePoint finalJIssuePoint = jIssuePoint;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
                    builder.setMessage(getString(R.string.address_changes_save_question))
                            .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                // Yes returns what is on screen: the text and the marker
                                // coordinates when present, and the last camera zoom.
                                dialog.dismiss();
                                // Установка адреса, если он введён
                                if (finalAddressForCheck != null) {
                                    intent.putExtra("marker_title", finalAddressForCheck);
                                }
                                // Установка координат в маркере
                                if (finalJIssuePoint != null) {
                                    intent.putExtra("marker_lat_lng", finalJIssuePoint.getLatLng());
                                }
                                // Установка зума
                                intent.putExtra("marker_zoom", mLastZoom);
                                // Ставим ОК для результата
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            })
                            .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                                dialog.dismiss();

                                // No falls back to the confirmed address, position and zoom, any
                                // of which may be null.
                                intent.putExtra("marker_title", mConfirmedAddress);
                                intent.putExtra("marker_lat_lng", mConfirmedPosition);
                                intent.putExtra("marker_zoom", mConfirmedZoom);
                                // Ставим ОК для результата
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            });
                    builder.create().show();
                } else {
                    intent.putExtra("marker_title", mConfirmedAddress);
                    intent.putExtra("marker_lat_lng", mConfirmedPosition);
                    // Зум нужно поставить ранее записанный
                    List<Integer> list = mAddressSetterMapFragmentInteraction.getZoomList();
                    if (list.isEmpty()) {
                        intent.putExtra("marker_zoom", mLastZoom);
                    } else {
                        intent.putExtra("marker_zoom", list.get(0));
                    }
                    // Ставим ОК для результата
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
            // Runs after finish() or after the dialog is shown, so a forward geocode still running
            // is cancelled and cannot update the adapter later.
            cancelGeocode();
        }

        /**
         * Выбрать текущее местоположение
         */
        private void selectMyLocation () {
            // Routes the device's last known location through onMapClick, so it gets the same
            // marker move and reverse geocode as a tap; with no fix only a toast appears.
            getMapAsync(googleMap -> {
                Location myLocation = MyApp.getLastKnownLocation();
                if (myLocation == null) {
                    Toast.makeText(getActivity(), getString(R.string.coordinate_are_unknown), Toast.LENGTH_SHORT).show();
                } else {
                    onMapClick(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                }
            });
        }

        public void useMyLocation () {
            // With permission granted it selects the location directly. Otherwise it asks the base
            // activity to request location permission, and on success it turns on the my-location
            // layer before selecting. Nothing happens when the fragment has no activity.
            if (ApplicationPermission.LocationPermission.isAllowed()) {
                selectMyLocation();
            } else if (getActivity() != null) {
                ((BaseActivity) getActivity()).invokeWithPermissions(new BaseActivity.PermissionCallbackObject() {
                    @Override
                    public ApplicationPermission getNeedingPermission() {
                        return ApplicationPermission.LocationPermission;
                    }

                    @Override
                    public void permissionSuccessCallback() {
                        getMapAsync(googleMap -> googleMap.setMyLocationEnabled(true));
                        selectMyLocation();
                    }
                }, BaseActivity.RationaleType.NoRationale);
            }
        }

        @Override
        public void onMapClick (LatLng latLng){
            // Kept as the fallback coordinate for the drop-down's user row when no marker is
            // found.
            mLastPosition = latLng;
            // Point-edit mode makes later typing rename the point instead of searching for a new
            // location.
            mCurrentUserMode = POINT_EDIT_USER_MODE;
            setNewPoint(latLng);
            showProgress(true);
            // Обратное геокодирование
            final int request = ++mReverseGeocodeRequest;
            new BasePoint.ReverseGeocodeExecutor(data -> {
                if (request == mReverseGeocodeRequest) {
                    onReverseGeocodeComplete(data);
                }
            }, latLng, getActivity()).execute();
            hideKeyboard();
        }

        @Override
        public void onReverseGeocodeComplete (List<GeocodingData.GeocodeAnswer.GeocodeAnswerData > geocodeAnswerDataList){
            // The answer can arrive after the fragment is removed, so views are touched only while
            // it is added.
            if (isAdded()) {
                showProgress(false);
                if (!getInnerItems().isEmpty()) {
                    JIssuePoint jIssuePoint = getInnerItems().get(0);
                    Marker marker = getMarkerByItem(jIssuePoint);
                    addressEditAdapter.clear();
                    // Если пользователь не дал адрес, то надо обновить строку с адресом, если дал, то обновить список адресов
                    if (addressEdit.getText().toString().isEmpty()) {
                        // The tapped position is confirmed even when no address comes back.
                        mConfirmedPosition = jIssuePoint.getLatLng();
                        mCurrentUserMode = ADDRESS_INSERTED_USER_MODE;
                        // Установка нового адреса в маркер и строке ввода
                        if (geocodeAnswerDataList != null && !geocodeAnswerDataList.isEmpty()) {
                            jIssuePoint.setAddress(geocodeAnswerDataList.get(0).toString());
                            if (marker != null) {
                                marker.setTitle(geocodeAnswerDataList.get(0).toString());
                            }
                            addressEdit.setText(geocodeAnswerDataList.get(0).toString());
                            addressEditAdapter.notifyDataSetChanged();
                            mConfirmedAddress = addressEdit.getText().toString();
                        }
                    }
                    // Установить новый список адресов с высвечиванием списка
                    else {
                        // The user row takes the marker position, or mLastPosition when no marker
                        // is found, together with the current camera zoom.
                        LatLng coordinateForUserItem;
                        if (marker == null) {
                            coordinateForUserItem = mLastPosition;
                        } else {
                            coordinateForUserItem = marker.getPosition();
                        }
                        GeocodingData.GeocodeAnswer.GeocodeAnswerData userItem = new GeocodingData.GeocodeAnswer.GeocodeAnswerData(coordinateForUserItem,
                                addressEdit.getText().toString(), mLastZoom);
                        addressEditAdapter.setData(geocodeAnswerDataList);
                        addressEditAdapter.setUserItem(userItem);
                        addressEditAdapter.notifyDataSetChanged();
                        addressEdit.setSelection(addressEdit.getText().length());
                        // Opens the list without waiting for typing, because these answers come
                        // from the tap, not from the text.
                        addressEdit.showDropDown();
                    }
                }
            }
        }

        @Override
        public void onMarkerDragStart (Marker marker){

        }

        @Override
        public void onMarkerDrag (Marker marker){

        }

        @Override
        public void onMarkerDragEnd (Marker marker){
            // A drag ends like a tap at the drop point, which reverse geocodes the new position.
            onMapClick(marker.getPosition());
        }

        @Override
        public void onMapLongClick (LatLng latLng){
            // Long presses behave exactly like taps.
            onMapClick(latLng);
        }

        /**
         * Поток ищущий координаты по адресу который вбил пользователь
         */
        private class GeocodeTask extends AsyncTask<Void, Void, List<GeocodingData.GeocodeAnswer.GeocodeAnswerData>> {
            /**
             * Both are filled on the main thread in the getMapAsync callback started by
             * onPreExecute, and read by doInBackground.
             */
            String query;
            LatLng latLng;

            @Override
            protected List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> doInBackground(Void... params) {
                // When either value is null, the task returns an empty list instead of querying.
                if (latLng != null && query != null) {
                    // Runs the forward geocode with the typed text and the camera centre.
                    return JIssuePoint.getGeocodeDataFromOrdinaryGeocode(query, latLng);
                } else {
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPreExecute() {
                // Captures the text and the camera centre and shows the spinner; with null text
                // the task cancels itself.
                if (addressEdit.getText() != null) {
                    getMapAsync(googleMap -> {
                        query = addressEdit.getText().toString();
                        latLng = googleMap.getCameraPosition().target;
                        showProgress(true);
                    });
                } else {
                    cancel(true);
                }
            }

            @Override
            protected void onPostExecute(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> geocodeAnswerData) {
                // Replaces the suggestions with the answers, a null result becoming an empty list.
                // The typed text is then set as the highlighted first row at the marker position,
                // or at mLastPosition when no marker is found. When neither coordinate exists,
                // setUserItem is not called.
                if (isAdded()) {
                    addressEditAdapter.setData(geocodeAnswerData);
                    // Укажем весь список адресов
                    if (!addressEdit.getText().toString().isEmpty() && !getInnerItems().isEmpty()) {
                        JIssuePoint jIssuePoint = getInnerItems().get(0);
                        Marker marker = getMarkerByItem(jIssuePoint);
                        LatLng coordinateForUserItem;
                        if (marker == null) {
                            coordinateForUserItem = mLastPosition;
                        } else {
                            coordinateForUserItem = marker.getPosition();
                        }
                        if (coordinateForUserItem != null) {
                            GeocodingData.GeocodeAnswer.GeocodeAnswerData userItem =
                                    new GeocodingData.GeocodeAnswer.GeocodeAnswerData(coordinateForUserItem, addressEdit.getText().toString(), mLastZoom);
                            addressEditAdapter.setUserItem(userItem);
                        }
                    }
                    addressEditAdapter.notifyDataSetChanged();
                    showProgress(false);
                }
            }
        }

        /**
         * Адаптер выпадающего списка адресов
         */
        private class AddressEditAdapter extends BaseAdapter implements Filterable {
            /**
             * Suggestions from geocoding; an optional user item is shown before them as row 0.
             */
            private List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> data = new ArrayList<>();
            private GeocodingData.GeocodeAnswer.GeocodeAnswerData mUserItem;

            /**
             * Drops both the user row and the suggestions, and tells the list that its data is
             * invalid.
             */
            public void clear () {
                mUserItem = null;
                data.clear();
                notifyDataSetInvalidated();
            }

            @Override
            public Filter getFilter () {
                // The filter ignores the typed constraint apart from null: it returns the user row
                // followed by every suggestion, because the suggestions already come from
                // geocoding that text. The adapter reads its own lists, so results.values is never
                // read back.
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults filterResults = new FilterResults();
                        if (constraint != null) {
                            List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> tempData = new ArrayList<>();
                            if (mUserItem != null) {
                                tempData.add(mUserItem);
                            }
                            tempData.addAll(data);
                            filterResults.values = tempData;
                            filterResults.count = tempData.size();
                        }

                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // A zero count, which includes the null-constraint case, marks the data
                        // invalid instead of changed.
                        if (results != null && results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }

                    }
                };
            }

            @Override
            public int getCount() {
                // One extra row is counted when a user item is set, because isUserItemExists
                // returns false only then. For example, three suggestions plus a user row give a
                // count of 4.
                int size = data.size();
                return size + (isUserItemExists() ? 0 : 1);
            }

            private boolean isUserItemExists() {
                // True when there is no user item.
                return mUserItem == null;
            }

            /**
             * Получить координаты для определенной позиции в списке
             */
            public LatLng getItemCoordinates(int pos) {
                // Builds a LatLng from the row's point, so row 0 yields the user row's coordinates
                // when one is set.
                GeocodingData.GeocodeAnswer.GeocodeAnswerData tempItem =
                        (GeocodingData.GeocodeAnswer.GeocodeAnswerData) getItem(pos);
                return new LatLng(tempItem.getPoint().lat, tempItem.getPoint().lon);
            }

            /**
             * Получить зум для определенной позиции в списке
             */
            public Integer getItemZoom(int pos) {
                GeocodingData.GeocodeAnswer.GeocodeAnswerData tempItem =
                        (GeocodingData.GeocodeAnswer.GeocodeAnswerData) getItem(pos);
                return tempItem.getZoom();
            }

            @Override
            public Object getItem(int i) {
                // Row 0 is the user item when one is set, and the other rows shift down by one
                // into data. For example, with a user item row 2 is data.get(1); without one, row
                // 2 is data.get(2).
                return i == 0 && mUserItem != null ? mUserItem : data.get(!isUserItemExists() ? i - 1 : i);
            }

            @Override
            public long getItemId(int i) {
                // The row id is the answer's pkid.
                return ((GeocodingData.GeocodeAnswer.GeocodeAnswerData) getItem(i)).getPkid();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Recycled row views are reused, and only their colours and text are reset.
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.auto_complete_field_drop_down_item, viewGroup, false);
                }
                FrameLayout backgroundRoot =
                        (FrameLayout) view.findViewById(R.id.address_field_drop_down_background_root);
                TextView addressText =
                        (TextView) view.findViewById(R.id.address_text_view);
                // The user row is drawn in white on blue, and suggestions in the comment colour on
                // white.
                if (mUserItem != null && i == 0) {
                    backgroundRoot.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blue));
                    addressText.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
                } else {
                    backgroundRoot.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                    addressText.setTextColor(ContextCompat.getColor(getActivity(),R.color.comment_header_color));
                }
                addressText.setText(getItem(i).toString());
                return view;
            }

            /**
             * Получить результат геокодирования
             */
            public List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> getData() {
                // Returns the adapter's own list, not a copy.
                return data;
            }

            /**
             * Установить результат геокодирования
             */
            public void setData(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> newData) {
                // Keeps the given list itself; null becomes a new empty list, so getCount and
                // getItem never see null.
                if (newData != null) {
                    data = newData;
                } else {
                    data = new ArrayList<>();
                }

            }

            public void changeUserItemAddress(String address) {
                // Has no effect before a user item exists.
                if (mUserItem != null) {
                    mUserItem.changeAddress(address);
                    notifyDataSetChanged();
                }
            }

            public void setUserItem(GeocodingData.GeocodeAnswer.GeocodeAnswerData mUserItem) {
                // Sets the row without notifying; both callers call notifyDataSetChanged
                // afterwards.
                this.mUserItem = mUserItem;
            }
        }
    }
