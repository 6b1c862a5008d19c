/*
 * Runs a flower shop client on one screen with three panels (shop, order, status) switched by the
 * nav buttons. onCreate wires the listeners, fills the name and phone fields from Prefs, asks for
 * notification permission on Android 13 and later, starts NoticeService and loads the storefront.
 * loadShop fetches five endpoints on a worker thread and hands the parsed JSON to the render
 * methods on the UI thread. Those methods build the radio groups and checkboxes whose choices land
 * in productId, productLabel and shopId, which sendOrder reads. After a successful order the form
 * is cleared and the status panel opens, where checkStatus looks an order up by id and phone.
 */
package ray.buket.user;

import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopActivity extends AppCompatActivity {
  private TextView status;
  private RadioGroup products;
  private RadioGroup shops;
  private LinearLayout flowers;
  private LinearLayout feed;
  /**
   * Id of the chosen product; 0 means the "help me choose" option, and then product_id is sent as
   * JSON null.
   */
  private int productId;
  /**
   * Id of the chosen shop; 0 means none, and then sendOrder leaves shop_id out of the payload.
   */
  private int shopId;
  private String productLabel = "";
  /**
   * Maps product id to name so the group's listener can rebuild productLabel from a button's
   * integer tag; renderProducts rebuilds it on each call.
   */
  private final HashMap<Integer, String> productNames = new HashMap<>();
  /**
   * Either empty or a yyyy-MM-dd string from pickDate; it is sent as is in desired_date.
   */
  private String desiredDate = "";
  private final Handler updates = new Handler(Looper.getMainLooper());
  /**
   * Calls Updater.sync and then re-posts itself, so once started it repeats until onPause removes
   * it.
   */
  private final Runnable updateTick = new Runnable() {
    @Override
    public void run() {
      Updater.sync(ShopActivity.this, false);
      // 5 * 60 * 1000 = 300000 ms, so later runs come every five minutes.
      updates.postDelayed(this, 5 * 60 * 1000L);
    }
  };

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_shop);
    status = findViewById(R.id.status);
    products = findViewById(R.id.products);
    shops = findViewById(R.id.shops);
    flowers = findViewById(R.id.flowers);
    feed = findViewById(R.id.feed);
    findViewById(R.id.date).setOnClickListener(v -> pickDate());
    findViewById(R.id.send).setOnClickListener(v -> sendOrder());
    CheckBox pickup = findViewById(R.id.pickup);
    EditText address = findViewById(R.id.address);
    // Hides the address field while pickup is checked; sendOrder also ignores its contents in that
    // case.
    pickup.setOnCheckedChangeListener((b, pickupChecked) -> address.setVisibility(pickupChecked ? View.GONE : View.VISIBLE));
    if (!Prefs.customerName(this).isEmpty()) ((EditText)findViewById(R.id.name)).setText(Prefs.customerName(this));
    if (!Prefs.lastPhone(this).isEmpty()) ((EditText)findViewById(R.id.phone)).setText(Prefs.lastPhone(this));
    findViewById(R.id.nav_shop).setOnClickListener(v -> showPage("shop"));
    findViewById(R.id.nav_order).setOnClickListener(v -> showPage("order"));
    findViewById(R.id.nav_status).setOnClickListener(v -> showPage("status"));
    findViewById(R.id.status_check).setOnClickListener(v -> checkStatus());
    // Status fields are filled only when a phone was remembered, and the last order id is filled
    // together with it.
    if (!Prefs.lastPhone(this).isEmpty()) {
      ((EditText)findViewById(R.id.status_phone)).setText(Prefs.lastPhone(this));
      ((EditText)findViewById(R.id.status_id)).setText(Prefs.lastOrder(this));
    }
    showPage("shop");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      // The request is asynchronous, so NoticeService starts on the next line without waiting for
      // the user's answer.
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    NoticeService.start(this);
    loadShop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Updater.resume(this);
    Updater.sync(this, true);
    // Removing first keeps repeated resumes from stacking several copies of the tick on the
    // handler.
    updates.removeCallbacks(updateTick);
    // 15 * 60 * 1000 = 900000 ms, so the first periodic sync comes fifteen minutes after the
    // immediate one above.
    updates.postDelayed(updateTick, 15 * 60 * 1000L);
  }

  @Override
  protected void onPause() {
    // Stops periodic syncs while the screen is not in the foreground.
    updates.removeCallbacks(updateTick);
    super.onPause();
  }

  private void loadShop() {
    new Thread(() -> {
      try {
        // The five requests run one after another on this thread. A response that is not ok falls
        // back to empty JSON, but any exception, such as a body that is not valid JSON, skips all
        // rendering and shows the error text instead.
        Api.Result settingsResult = Api.get("/api/settings");
        Api.Result flowersResult = Api.get("/api/flowers");
        Api.Result productsResult = Api.get("/api/products");
        Api.Result feedResult = Api.get("/api/publications");
        Api.Result shopsResult = Api.get("/api/shops");
        // Settings also fall back when the body is empty; the array parses below do not, so an ok
        // response with an empty body throws and ends up in the catch.
        JSONObject settings = new JSONObject(settingsResult.ok() && !settingsResult.body.isEmpty() ? settingsResult.body : "{}");
        JSONArray flowerItems = new JSONArray(flowersResult.ok() ? flowersResult.body : "[]");
        JSONArray productItems = new JSONArray(productsResult.ok() ? productsResult.body : "[]");
        JSONArray feedItems = new JSONArray(feedResult.ok() ? feedResult.body : "[]");
        JSONArray shopItems = new JSONArray(shopsResult.ok() ? shopsResult.body : "[]");
        // The render calls touch views, so they are posted to the UI thread, and all of them run
        // only after every response has been parsed.
        runOnUiThread(() -> {
          // The about text is replaced only when the server sends a non-empty value; otherwise the
          // layout's own text stays.
          if (settings.optString("about").length() > 0) ((TextView)findViewById(R.id.about)).setText(settings.optString("about"));
          renderFlowers(flowerItems);
          renderProducts(productItems);
          renderFeed(feedItems);
          renderShops(shopItems);
        });
      } catch (Exception e) {
        runOnUiThread(() -> status.setText("Витрина сейчас не загрузилась"));
      }
    }).start();
  }

  /**
   * Makes one radio button per shop, with the name and the address on a second line, and hides the
   * section title when the list is empty. The first button is checked only if entry 0 is an
   * object; otherwise none is checked and shopId stays 0 until the user picks one.
   */
  private void renderShops(JSONArray items) {
    shops.removeAllViews();
    shopId = 0;
    TextView title = findViewById(R.id.shop_title);
    if (items.length() == 0) {
      title.setVisibility(View.GONE);
      return;
    }
    title.setVisibility(View.VISIBLE);
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      RadioButton button = new RadioButton(this);
      int id = item.optInt("id");
      String label = item.optString("name");
      if (item.optString("address").length() > 0) label += "\n" + item.optString("address");
      button.setText(label);
      button.setTextColor(getColor(R.color.ivory));
      // The integer id is kept in the tag and cast back to int in the listener below.
      button.setTag(id);
      shops.addView(button);
      if (i == 0) {
        button.setChecked(true);
        shopId = id;
      }
    }
    shops.setOnCheckedChangeListener((group, checkedId) -> {
      RadioButton picked = group.findViewById(checkedId);
      // A null pick gives 0, which makes sendOrder ask for a shop while shops are listed.
      shopId = picked == null ? 0 : (int) picked.getTag();
    });
  }

  /**
   * Each flower gets a checkbox whose tag holds its name; selectedFlowers later reads those tags.
   */
  private void renderFlowers(JSONArray items) {
    flowers.removeAllViews();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      CheckBox box = new CheckBox(this);
      box.setText(item.optString("name"));
      box.setTextColor(getColor(R.color.ivory));
      box.setTag(item.optString("name"));
      flowers.addView(box);
    }
  }

  /**
   * Rebuilds the product list with a leading "help me choose" button tagged 0. Products with an
   * image get a photo view before their radio button and an order button after it, so the group
   * holds more than radio buttons.
   */
  private void renderProducts(JSONArray items) {
    products.removeAllViews();
    // The listener is detached while the group is rebuilt and attached again only after every
    // button exists, so the reset state here is set directly and not through callbacks.
    products.setOnCheckedChangeListener(null);
    productNames.clear();
    productId = 0;
    productLabel = "";
    RadioButton helpButton = new RadioButton(this);
    // Explicit ids let the checked-change listener find the button by checkedId and read its tag.
    helpButton.setId(View.generateViewId());
    helpButton.setText("Помогите выбрать");
    helpButton.setTextColor(getColor(R.color.ivory));
    helpButton.setTag(0);
    helpButton.setChecked(true);
    products.addView(helpButton);
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      String image = item.optString("image");
      if (image.length() > 0) {
        ImageView photo = new ImageView(this);
        photo.setAdjustViewBounds(true);
        photo.setMaxHeight(420);
        products.addView(photo);
        loadImage(photo, image);
      }
      RadioButton button = new RadioButton(this);
      button.setId(View.generateViewId());
      String description = item.optString("description");
      // For example name "Roses" with price 2500 gives "Roses — 2500 ₽", followed by the
      // description on a new line if there is one.
      button.setText(item.optString("name") + " — " + item.optInt("price") + " ₽" +
        (description.isEmpty() ? "" : "\n" + description));
      button.setTextColor(getColor(R.color.ivory));
      int id = item.optInt("id");
      String name = item.optString("name");
      button.setTag(id);
      productNames.put(id, name);
      products.addView(button);
      MaterialButton orderButton = new MaterialButton(this);
      orderButton.setText("В заказ");
      orderButton.setAllCaps(false);
      // Checks the matching radio button, sets the fields directly as well, and jumps to the order
      // page showing the new choice.
      orderButton.setOnClickListener(v -> {
        button.setChecked(true);
        productId = id;
        productLabel = name;
        showChosen();
        showPage("order");
      });
      products.addView(orderButton);
    }
    products.setOnCheckedChangeListener((group, checkedId) -> {
      View picked = group.findViewById(checkedId);
      productId = picked == null ? 0 : (int) picked.getTag();
      // An id missing from the map gives an empty label, and showChosen then falls back to the
      // help text.
      productLabel = productId > 0 ? productNames.getOrDefault(productId, "") : "";
      showChosen();
    });
    // Shows the reset "help me choose" state at once, since no listener call happened during the
    // rebuild.
    showChosen();
  }

  private void showChosen() {
    TextView chosen = findViewById(R.id.chosen);
    // Returns quietly when the current layout has no view with this id.
    if (chosen == null) return;
    // A product name is shown only when both the id is positive and the label is non-empty.
    chosen.setText(productId > 0 && !productLabel.isEmpty() ? "Букет: " + productLabel : "Букет: помогите выбрать");
  }

  private void renderFeed(JSONArray items) {
    feed.removeAllViews();
    if (items.length() == 0) {
      TextView empty = new TextView(this);
      empty.setText("Публикаций пока нет");
      empty.setTextColor(getColor(R.color.dim));
      feed.addView(empty);
      return;
    }
    // At most five publications are shown; with 8 items only indexes 0 to 4 are read, and a null
    // entry among them still uses up one of the five.
    int count = Math.min(items.length(), 5);
    for (int i = 0; i < count; i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      String image = item.optString("image");
      if (image.length() > 0) {
        ImageView photo = new ImageView(this);
        photo.setAdjustViewBounds(true);
        photo.setMaxHeight(420);
        feed.addView(photo);
        loadImage(photo, image);
      }
      TextView title = new TextView(this);
      title.setText(item.optString("title"));
      title.setTextColor(getColor(R.color.ivory));
      title.setTextSize(18);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setPadding(0, 16, 0, 4);
      feed.addView(title);
      String body = item.optString("body");
      if (!body.isEmpty()) {
        TextView text = new TextView(this);
        // Bodies longer than 280 characters are cut, so a 300-character body shows its first 280
        // characters plus "…".
        text.setText(body.length() > 280 ? body.substring(0, 280) + "…" : body);
        text.setTextColor(getColor(R.color.dim));
        feed.addView(text);
      }
    }
  }

  /**
   * Starts one thread per image, decodes the bitmap off the UI thread and posts it to the view;
   * any failure leaves the view empty.
   */
  private void loadImage(ImageView view, String url) {
    new Thread(() -> {
      // Relative image paths are served by the shop's own host
      String resolved = url.startsWith("http") ? url : Api.HOST + url;
      // try-with-resources closes the stream whether decoding succeeds or throws.
      try (InputStream input = new URL(resolved).openStream()) {
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        // decodeStream gives null for data it cannot decode, and then the view is left unchanged.
        if (bitmap != null) view.post(() -> view.setImageBitmap(bitmap));
      } catch (Exception ignored) {}
    }).start();
  }

  private void pickDate() {
    Calendar now = Calendar.getInstance();
    DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, day) -> {
      // DatePicker months are zero-based, so month index 0 becomes "01"; Locale.US keeps the
      // digits ASCII.
      desiredDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
      ((Button)findViewById(R.id.date)).setText(desiredDate);
    }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    long today = now.getTimeInMillis();
    dialog.getDatePicker().setMinDate(today);
    // 366 * 24 * 60 * 60 * 1000 is 31622400000, which is more than an int can hold, so the leading
    // long literal keeps the math in long arithmetic.
    dialog.getDatePicker().setMaxDate(today + 366L * 24 * 60 * 60 * 1000);
    dialog.show();
  }

  /**
   * Collects the name tags of the checked flower boxes; when nothing is checked it returns an
   * empty array, which is still sent.
   */
  private JSONArray selectedFlowers() {
    JSONArray values = new JSONArray();
    for (int i = 0; i < flowers.getChildCount(); i++) {
      if (!(flowers.getChildAt(i) instanceof CheckBox)) continue;
      CheckBox box = (CheckBox) flowers.getChildAt(i);
      if (box.isChecked()) values.put(String.valueOf(box.getTag()));
    }
    return values;
  }

  private void sendOrder() {
    // A shop is required only when the server listed shops; with an empty list, orders go out
    // without shop_id.
    if (shops.getChildCount() > 0 && shopId <= 0) {
      status.setText("Выберите торговую точку");
      return;
    }
    boolean pickup = ((CheckBox)findViewById(R.id.pickup)).isChecked();
    String name = ((EditText)findViewById(R.id.name)).getText().toString().trim();
    String phone = ((EditText)findViewById(R.id.phone)).getText().toString().trim();
    String time = ((EditText)findViewById(R.id.time)).getText().toString().trim();
    String address = pickup ? "" : ((EditText)findViewById(R.id.address)).getText().toString().trim();
    // For delivery the address must be at least five characters after trimming, so "abc" is
    // rejected.
    if (!pickup && address.length() < 5) {
      status.setText("Для доставки напишите адрес или включите самовывоз");
      return;
    }
    status.setText("Отправляем…");
    String recipient = ((EditText)findViewById(R.id.recipient)).getText().toString().trim();
    String occasion = ((EditText)findViewById(R.id.occasion)).getText().toString().trim();
    String comment = ((EditText)findViewById(R.id.comment)).getText().toString().trim();
    // The product id and flower list are read here on the UI thread before the worker starts.
    int chosenProduct = productId;
    JSONArray chosenFlowers = selectedFlowers();
    new Thread(() -> {
      try {
        JSONObject payload = new JSONObject();
        payload.put("customer_name", name);
        payload.put("phone", phone);
        payload.put("desired_date", desiredDate);
        payload.put("delivery_time", time);
        payload.put("address", address);
        payload.put("recipient", recipient);
        payload.put("occasion", occasion);
        payload.put("comment", comment);
        // JSONObject.NULL sends an explicit null for "help me choose" instead of leaving the key
        // out.
        payload.put("product_id", chosenProduct > 0 ? chosenProduct : JSONObject.NULL);
        payload.put("flowers", chosenFlowers);
        if (shopId > 0) payload.put("shop_id", shopId);
        Api.Result result = Api.post("/api/orders", payload.toString());
        // An empty body becomes {} so the error lookup below still works; a body that is not JSON
        // throws and shows the no-connection text.
        JSONObject response = new JSONObject(result.body.isEmpty() ? "{}" : result.body);
        runOnUiThread(() -> {
          if (!result.ok()) {
            status.setText(response.optString("error", "Не удалось отправить"));
            return;
          }
          // The reply time defaults to 30 minutes when the response has no reply_minutes.
          int minutes = response.optInt("reply_minutes", 30);
          String message = "Заявка #" + response.optInt("id") + " принята. Ответим в течение " + minutes + " минут.";
          status.setText(message);
          // Stores the new order id, phone and name, then fills the status panel so it can be
          // checked without typing.
          Prefs.rememberOrder(this, String.valueOf(response.optInt("id")), phone, name);
          ((EditText)findViewById(R.id.status_id)).setText(String.valueOf(response.optInt("id")));
          ((EditText)findViewById(R.id.status_phone)).setText(phone);
          ((TextView)findViewById(R.id.status_result)).setText(message);
          // Clears the form before switching, so returning to the order page starts empty.
          clearForm();
          showPage("status");
        });
      } catch (Exception e) {
        runOnUiThread(() -> status.setText("Нет связи с магазином"));
      }
    }).start();
  }

  /**
   * Each of the three known names shows exactly one panel and highlights its nav button; any other
   * name hides all three.
   */
  private void showPage(String page) {
    findViewById(R.id.panel_shop).setVisibility("shop".equals(page) ? View.VISIBLE : View.GONE);
    findViewById(R.id.panel_order).setVisibility("order".equals(page) ? View.VISIBLE : View.GONE);
    findViewById(R.id.panel_status).setVisibility("status".equals(page) ? View.VISIBLE : View.GONE);
    markNav(R.id.nav_shop, "shop".equals(page));
    markNav(R.id.nav_order, "order".equals(page));
    markNav(R.id.nav_status, "status".equals(page));
    if ("order".equals(page)) showChosen();
  }

  private void markNav(int id, boolean active) {
    ((Button)findViewById(id)).setTextColor(getColor(active ? R.color.ivory : R.color.dim));
  }

  /**
   * Both the order id and the phone are required; the lookup runs on a worker thread and reports
   * into status_result.
   */
  private void checkStatus() {
    String id = ((EditText)findViewById(R.id.status_id)).getText().toString().trim();
    String phone = ((EditText)findViewById(R.id.status_phone)).getText().toString().trim();
    TextView result = findViewById(R.id.status_result);
    if (id.isEmpty() || phone.isEmpty()) {
      result.setText("Нужны номер заявки и телефон");
      return;
    }
    result.setText("Проверяем…");
    new Thread(() -> {
      try {
        // Both values are URL-encoded, so a phone like "+7 900" is sent as "%2B7+900".
        String query = "/api/orders/status?id=" + URLEncoder.encode(id, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8");
        Api.Result response = Api.get(query);
        JSONObject data = new JSONObject(response.body.isEmpty() ? "{}" : response.body);
        runOnUiThread(() -> {
          if (!response.ok()) {
            result.setText(data.optString("error", "Заявка не найдена"));
            return;
          }
          // This default covers "new" and also any status value not matched below.
          String state = "новая, флорист ещё не ответил";
          if ("accepted".equals(data.optString("status"))) state = "принята";
          else if ("done".equals(data.optString("status"))) state = "выполнена";
          else if ("cancelled".equals(data.optString("status"))) state = "отменена";
          String product = data.optString("product_name");
          String deadline = "";
          // A deadline is shown only for new orders, and only when reply_by is at least 16
          // characters long; a value Instant.parse rejects is ignored and gives no deadline.
          if ("new".equals(data.optString("status")) && data.optString("reply_by").length() >= 16) {
            try {
              // The reply deadline is shown in Moscow time.
              java.time.ZonedDateTime due = java.time.Instant.parse(data.optString("reply_by")).atZone(java.time.ZoneId.of("Europe/Moscow"));
              String dueTime = String.format(Locale.US, "%02d:%02d", due.getHour(), due.getMinute());
              deadline = due.toInstant().toEpochMilli() < System.currentTimeMillis()
                ? " Срок ответа уже прошёл." : " Ответим до " + dueTime + ".";
            } catch (Exception ignored) {}
          }
          // For example id 42, status accepted and product "Roses" gives "Заявка #42: принята.
          // Roses." with no deadline text.
          result.setText("Заявка #" + data.optInt("id") + ": " + state + "." + (product.isEmpty() ? "" : " " + product + ".") + deadline);
        });
      } catch (Exception e) {
        runOnUiThread(() -> result.setText("Нет связи с магазином"));
      }
    }).start();
  }

  /**
   * Empties the text fields, date and product choice, and unchecks every flower; the shop
   * selection and the pickup box keep their state.
   */
  private void clearForm() {
    int[] fields = {R.id.name, R.id.phone, R.id.time, R.id.address, R.id.recipient, R.id.occasion, R.id.comment};
    for (int id : fields) ((EditText)findViewById(id)).setText("");
    desiredDate = "";
    // Checking the help button below also fires the group listener, which sets productId to 0
    // again and clears productLabel.
    productId = 0;
    ((Button)findViewById(R.id.date)).setText("Выбрать дату");
    // After renderProducts the first child is the "help me choose" radio button, so checking it
    // restores the default choice.
    if (products.getChildCount() > 0 && products.getChildAt(0) instanceof RadioButton) {
      ((RadioButton)products.getChildAt(0)).setChecked(true);
    }
    for (int i = 0; i < flowers.getChildCount(); i++) {
      if (flowers.getChildAt(i) instanceof CheckBox) ((CheckBox)flowers.getChildAt(i)).setChecked(false);
    }
  }
}
