/*
 * Drives ShopActivity's three panels (shop window, order form and order status) against a StandIn
 * server. Each test opens the activity with Robolectric and reads its views by id. Work that needs
 * the network lands on the UI later, so results are read only after await has run the main looper
 * until they appear. Some tests edit the stub's data or stop the server first, to reach empty or
 * unreachable cases. Afterwards they check the stub's stored orders and Prefs as well as the
 * screen.
 */
package ray.buket.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ray.buket.user.StandIn.await;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    @Rule public final StandIn server = new StandIn();
    private final Context context = RuntimeEnvironment.getApplication();

    private ShopActivity open() {
        return Robolectric.buildActivity(ShopActivity.class).setup().get();
    }

    /**
     * The products group always has the "Помогите выбрать" button, so more than one child means
     * the server's bouquets have arrived.
     */
    private static ShopActivity loaded(ShopActivity a) throws InterruptedException {
        await(() -> ((RadioGroup) a.findViewById(R.id.products)).getChildCount() > 1);
        return a;
    }

    private static String text(ShopActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(ShopActivity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Exactly one of the three panels may be visible, and the other two must be GONE rather than
     * INVISIBLE.
     */
    private static void assertShown(ShopActivity a, int panel) {
        for (int id : new int[]{R.id.panel_shop, R.id.panel_order, R.id.panel_status}) {
            assertEquals(id == panel ? View.VISIBLE : View.GONE, a.findViewById(id).getVisibility());
        }
    }

    @Test public void launcherOpensShopPanelAndNavSwitchesPanels() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ShopActivity.class.getName(), launch.getComponent().getClassName());
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class, launch).setup().get();
        assertShown(a, R.id.panel_shop);
        a.findViewById(R.id.nav_order).performClick();
        assertShown(a, R.id.panel_order);
        a.findViewById(R.id.nav_status).performClick();
        assertShown(a, R.id.panel_status);
        a.findViewById(R.id.nav_shop).performClick();
        assertShown(a, R.id.panel_shop);
        // The activity asks for the notification permission on launch, and this is checked through
        // the last recorded request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void shopWindowShowsTheServersData() throws Exception {
        // The stub serves files from server.files, so a real PNG copied there becomes the bouquet
        // photo. The photo loads on its own and is awaited separately below.
        File photo = new File(server.files, "photos/tenderness.jpg");
        photo.getParentFile().mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/ic_stat_flower.png"), photo.toPath());
        ShopActivity a = loaded(open());
        assertEquals(server.data().getJSONObject("settings").getString("about"), text(a, R.id.about));
        LinearLayout flowers = a.findViewById(R.id.flowers);
        // One check box per flower in the stub data, in the server's order.
        assertEquals(3, flowers.getChildCount());
        assertEquals("Розы", ((CheckBox) flowers.getChildAt(0)).getText().toString());
        RadioGroup products = a.findViewById(R.id.products);
        RadioButton help = (RadioButton) products.getChildAt(0);
        assertEquals("Помогите выбрать", help.getText().toString());
        assertTrue(help.isChecked());
        // help, photo, bouquet, "В заказ", bouquet, "В заказ"
        assertEquals(6, products.getChildCount());
        // Each bouquet row reads as name — price ₽, followed by its description on a second line.
        assertEquals("Нежность — 2500 ₽\nРозы и эустома", ((TextView) products.getChildAt(2)).getText().toString());
        assertEquals("В заказ", ((TextView) products.getChildAt(3)).getText().toString());
        await(() -> ((ImageView) products.getChildAt(1)).getDrawable() != null);
        LinearLayout feed = a.findViewById(R.id.feed);
        // Five of six publications, each a title and a body.
        assertEquals(10, feed.getChildCount());
        String body = ((TextView) feed.getChildAt(1)).getText().toString();
        // A long publication body is cut to 281 characters, the last of which is an ellipsis.
        assertEquals(281, body.length());
        assertTrue(body.endsWith("…"));
        RadioGroup shops = a.findViewById(R.id.shops);
        assertEquals(2, shops.getChildCount());
        // The first shop is selected by default, which is why the order test later sends shop_id
        // 1.
        assertTrue(((RadioButton) shops.getChildAt(0)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.shop_title).getVisibility());
    }

    @Test public void shopWindowWithoutShopsOrServer() throws Exception {
        server.edit(d -> d.put("shops", new JSONArray()));
        ShopActivity a = open();
        // With no shops the shop title is hidden. Because it starts out visible, the test awaits
        // the change.
        await(() -> a.findViewById(R.id.shop_title).getVisibility() == View.GONE);
        server.stop();
        ShopActivity b = open();
        // An unreachable server shows the load-failure message instead of the shop window.
        await(() -> text(b, R.id.status).equals("Витрина сейчас не загрузилась"));
    }

    @Test public void orderIsSentRememberedAndRestored() throws Exception {
        ShopActivity a = loaded(open());
        RadioGroup products = a.findViewById(R.id.products);
        // Child 3 is the "В заказ" button of the first bouquet. It picks that bouquet and switches
        // to the order panel.
        products.getChildAt(3).performClick();
        assertShown(a, R.id.panel_order);
        assertEquals("Букет: Нежность", text(a, R.id.chosen));
        ((CheckBox) ((LinearLayout) a.findViewById(R.id.flowers)).getChildAt(1)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.pickup)).setChecked(true);
        // With pickup chosen, the address field is hidden and not needed.
        assertEquals(View.GONE, a.findViewById(R.id.address).getVisibility());
        type(a, R.id.name, "Анна");
        type(a, R.id.phone, "+7 900 111-22-33");
        a.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long today = picker.getDatePicker().getMinDate();
        // The picker allows dates from today to 366 days ahead: 366 × 86,400,000 ms =
        // 31,622,400,000 ms. This exceeds the int range, hence the 366L.
        assertEquals(today + 366L * 24 * 60 * 60 * 1000, picker.getDatePicker().getMaxDate());
        LocalDate day = LocalDate.now().plusDays(40);
        // DatePickerDialog counts months from 0, so getMonthValue() - 1 is passed.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(a, R.id.date).equals(day.toString()));
        a.findViewById(R.id.send).performClick();
        await(() -> text(a, R.id.status).startsWith("Заявка"));
        assertEquals("Заявка #1 принята. Ответим в течение 30 минут.", text(a, R.id.status));
        // After a successful send, the order id, phone and name are kept in Prefs. The status
        // panel is prefilled, the form is cleared and "Помогите выбрать" is selected again.
        assertEquals("1", Prefs.lastOrder(context));
        assertEquals("+7 900 111-22-33", Prefs.lastPhone(context));
        assertEquals("Анна", Prefs.customerName(context));
        assertEquals("1", text(a, R.id.status_id));
        assertEquals("+7 900 111-22-33", text(a, R.id.status_phone));
        assertEquals("", text(a, R.id.name));
        assertTrue(((RadioButton) products.getChildAt(0)).isChecked());
        assertShown(a, R.id.panel_status);
        // The stub stores the order, so what the app sent can be checked field by field. Flower
        // child 1 is Тюльпаны, and the date is sent as an ISO yyyy-MM-dd string.
        JSONObject order = server.data().getJSONArray("orders").getJSONObject(0);
        assertEquals(1, order.getInt("product_id"));
        assertEquals(1, order.getInt("shop_id"));
        assertEquals("[\"Тюльпаны\"]", order.getJSONArray("flowers").toString());
        assertEquals(day.toString(), order.getString("desired_date"));
        assertEquals("Выбрать дату", text(a, R.id.date));

        // A fresh activity fills name, phone and the status fields from what Prefs kept.
        ShopActivity next = open();
        assertEquals("Анна", text(next, R.id.name));
        assertEquals("+7 900 111-22-33", text(next, R.id.phone));
        assertEquals("1", text(next, R.id.status_id));
        assertEquals("+7 900 111-22-33", text(next, R.id.status_phone));
    }

    @Test public void orderIsCheckedByTheAppAndTheServer() throws Exception {
        ShopActivity a = loaded(open());
        type(a, R.id.name, "Анна");
        type(a, R.id.address, "ул.");
        a.findViewById(R.id.send).performClick();
        // Without pickup, the address "ул." still gets the delivery message. The text is set at
        // once, with no request to wait for.
        assertEquals("Для доставки напишите адрес или включите самовывоз", text(a, R.id.status));

        ((CheckBox) a.findViewById(R.id.pickup)).setChecked(true);
        a.findViewById(R.id.send).performClick();
        // With pickup on and no phone, the message arrives only after waiting, and the stub's
        // orders stay empty.
        await(() -> text(a, R.id.status).equals("Укажите имя и телефон"));
        assertEquals(0, server.data().getJSONArray("orders").length());

        server.stop();
        type(a, R.id.phone, "+7 900 111-22-33");
        a.findViewById(R.id.send).performClick();
        // A stopped server makes the connection fail, which Api reports by throwing, and the form
        // shows the no-connection message.
        await(() -> text(a, R.id.status).equals("Нет связи с магазином"));
    }

    /**
     * Replaces the stub's orders with the single order 7. reply_by is an ISO-8601 instant cut to
     * whole seconds.
     */
    private void seed(String status, Instant due) throws Exception {
        JSONObject order = new JSONObject().put("id", 7).put("phone", "+7 900 111-22-33").put("status", status)
            .put("product_name", "Нежность").put("reply_by", due.truncatedTo(ChronoUnit.SECONDS).toString());
        server.edit(d -> d.put("orders", new JSONArray().put(order)));
    }

    private String check(ShopActivity a, String id, String phone) throws InterruptedException {
        type(a, R.id.status_id, id);
        type(a, R.id.status_phone, phone);
        a.findViewById(R.id.status_check).performClick();
        // The result view shows "Проверяем…" while the request runs, so the check waits until that
        // text changes.
        await(() -> !text(a, R.id.status_result).equals("Проверяем…"));
        return text(a, R.id.status_result);
    }

    @Test public void statusShowsTheStoredOrderWithItsDeadline() throws Exception {
        Instant due = Instant.now().plus(30, ChronoUnit.MINUTES);
        seed("new", due);
        // The deadline is shown as HH:mm in Moscow time. For example, a due time of 12:05:40Z
        // reads as 15:05.
        ZonedDateTime moscow = due.atZone(ZoneId.of("Europe/Moscow"));
        String time = String.format("%02d:%02d", moscow.getHour(), moscow.getMinute());
        assertEquals("Заявка #7: новая, флорист ещё не ответил. Нежность. Ответим до " + time + ".",
            check(open(), "7", "+7 900 111-22-33"));
    }

    @Test public void statusRules() throws Exception {
        ShopActivity a = open();
        // A phone of a single space counts as missing.
        assertEquals("Нужны номер заявки и телефон", check(a, "7", " "));
        seed("new", Instant.now().minus(1, ChronoUnit.MINUTES));
        // A reply_by already in the past replaces the time with the message that the deadline has
        // passed.
        assertEquals("Заявка #7: новая, флорист ещё не ответил. Нежность. Срок ответа уже прошёл.",
            check(a, "7", "+7 900 111-22-33"));
        seed("accepted", Instant.now());
        // A status of accepted shows no deadline, and a phone that doesn't match order 7 counts as
        // not found.
        assertEquals("Заявка #7: принята. Нежность.", check(a, "7", "+7 900 111-22-33"));
        assertEquals("Заявка не найдена: проверьте номер и телефон", check(a, "7", "+7 900 000-00-00"));
    }
}
