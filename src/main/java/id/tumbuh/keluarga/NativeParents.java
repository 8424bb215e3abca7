/*
 * Builds the family-sharing card. An owner gets tabs to invite another parent by Google email or
 * to join with a code, plus collapsible lists of pending invites and linked parents; a non-owner
 * gets a leave button. Each action becomes a JSON body with an action field (invite, accept,
 * cancel, revoke or leave) that request posts to /api/parents on a worker thread. The busy flag,
 * set and cleared on the UI thread, lets one request run at a time, and cancel, revoke, leave and
 * code replacement ask through confirm first. After success host.parentChanged is called, and an
 * invite result is shown in a code dialog.
 */
package id.tumbuh.keluarga;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class NativeParents {
  private final MainActivity host;
  private final ApiClient api;
  private final JSONObject access;
  /**
   * card, form and error are rebuilt by view and mode; error stays null until mode runs, which
   * happens only for owners.
   */
  private LinearLayout card;
  private LinearLayout form;
  private TextView error;
  /**
   * The tab buttons exist only for owners, which is why mode checks them for null.
   */
  private Button inviteMode;
  private Button joinMode;
  /**
   * joining records the active tab; busy is true while a request is in flight.
   */
  private boolean joining;
  private boolean busy;

  NativeParents(MainActivity host, ApiClient api, JSONObject access) {
    this.host = host;
    this.api = api;
    this.access = access;
  }

  LinearLayout view() {
    card = host.card(Color.WHITE);
    card.addView(host.text("Hubungkan keluarga", 17, 0xFF234B65, true));
    host.gap(card, 6);
    card.addView(host.text("Kelola tumbuh kembang bersama pasangan.", 12, 0xFF55758A, false));
    host.gap(card, 12);
    // isOwner chooses between the tabbed invite/join form and the leave-only layout.
    boolean owner = access.optBoolean("isOwner");
    if (owner) {
      LinearLayout tabs = host.row();
      inviteMode = host.button("Undang orang tua", "users", false, () -> mode(false));
      joinMode = host.button("Masukkan kode", "", false, () -> mode(true));
      tabs.addView(inviteMode, new LinearLayout.LayoutParams(0, host.dp(44), 1));
      tabs.addView(joinMode, new LinearLayout.LayoutParams(0, host.dp(44), 1));
      card.addView(tabs);
      form = host.column();
      card.addView(form);
      // The form opens on the invite tab.
      mode(false);
    } else {
      card.addView(host.text("Terhubung ke keluarga bersama", 13, 0xFF286B98, true));
      card.addView(host.button("Keluar dari keluarga", "logout", false, () -> confirm(
        "Keluar dari keluarga?",
        "Akses keluarga bersama berakhir. Catatan keluarga Anda sebelumnya akan tersedia kembali.",
        () -> request(FamilyData.json("action", "leave"))
      )));
    }
    // Pending invites are listed only to owners and stay hidden until the header button toggles
    // them.
    if (owner && !FamilyData.array(access, "invites").isEmpty()) {
      LinearLayout pending = host.column();
      pending.setVisibility(View.GONE);
      card.addView(host.button("Undangan menunggu · " + FamilyData.array(access, "invites").size(),
        "clock", false, () -> toggle(pending)));
      for (JSONObject invite : FamilyData.array(access, "invites")) {
        host.gap(pending, 12);
        pending.addView(host.text(invite.optString("email"), 12, 0xFF234B65, true));
        pending.addView(host.text("Berlaku sampai " + when(invite), 10, 0xFF55758A, false));
        String code = invite.optString("code");
        LinearLayout actions = host.row();
        // optString turns a JSON null into the text null, so both empty and null mean there is no
        // code to view. In that case the button re-sends the invite for the same email after
        // warning that the old code is cancelled.
        actions.addView(host.button(code.isEmpty() || code.equals("null")
          ? "Buat kode baru" : "Lihat kode", "", false, () -> {
          if (code.isEmpty() || code.equals("null")) {
            confirm("Ganti kode undangan?", "Kode sebelumnya akan dibatalkan.",
              () -> request(FamilyData.json("action", "invite", "email", invite.optString("email"))));
          }
          else showCode(invite);
        }), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        actions.addView(host.button("Batalkan", "close", false, () -> confirm(
          "Batalkan undangan?", "Kode tidak dapat digunakan setelah dibatalkan.",
          () -> request(FamilyData.json("action", "cancel", "email", invite.optString("email")))
        )), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        pending.addView(actions);
      }
      card.addView(pending);
    }
    if (!FamilyData.array(access, "members").isEmpty()) {
      LinearLayout members = host.column();
      members.setVisibility(View.GONE);
      // The count is one more than the members array, so two entries read 'Orang tua terhubung ·
      // 3'.
      card.addView(host.button("Orang tua terhubung · " + (FamilyData.array(access, "members").size() + 1),
        "users", false, () -> toggle(members)));
      for (JSONObject member : FamilyData.array(access, "members")) {
        host.gap(members, 12);
        members.addView(host.text(member.optString("full_name", member.optString("email")),
          12, 0xFF234B65, true));
        members.addView(host.text(member.optString("email"), 11, 0xFF55758A, false));
        // Only owners get a revoke button for each member.
        if (owner) members.addView(host.button("Cabut akses", "logout", false, () -> confirm(
          "Cabut akses orang tua?",
          "Akun ini tidak lagi dapat membuka keluarga bersama.",
          () -> request(FamilyData.json("action", "revoke", "member", member.optString("member")))
        )));
      }
      card.addView(members);
    }
    return card;
  }

  /**
   * Each switch clears the form and builds a fresh input, error label and submit button, so error
   * always points at the visible form and typed text is dropped. parentEditing is reset first
   * because the removed input may have held focus.
   */
  private void mode(boolean joining) {
    this.joining = joining;
    host.parentEditing(false);
    if (inviteMode != null) {
      inviteMode.setBackground(host.shape(joining ? Color.WHITE : 0xFFDCEFFF, 12, 0));
      joinMode.setBackground(host.shape(joining ? 0xFFDCEFFF : Color.WHITE, 12, 0));
    }
    form.removeAllViews();
    host.gap(form, 12);
    form.addView(host.text(joining ? "Kode undangan" : "Email Google orang tua", 12, 0xFF234B65, true));
    EditText input = new EditText(host);
    input.setSingleLine();
    // Focus changes are passed to host.parentEditing so the host knows while this field is being
    // edited.
    input.setOnFocusChangeListener((field, focused) -> host.parentEditing(focused));
    input.setTextSize(15);
    input.setTextColor(0xFF234B65);
    input.setBackground(host.shape(Color.WHITE, 12, 0xFFCFE5F2));
    input.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
    // Codes get an all-capitals keyboard and invites an email keyboard.
    input.setInputType(joining ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT
      : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
    input.setContentDescription(joining ? "Kode undangan orang tua" : "Email Google orang tua");
    form.addView(input, new LinearLayout.LayoutParams(-1, -2));
    error = host.text("", 12, 0xFFB44438, false);
    error.setVisibility(View.GONE);
    form.addView(error);
    form.addView(host.button(joining ? "Gabung keluarga" : "Buat kode undangan", "users", true, () -> {
      // Input is trimmed, and blank input shows an error without sending a request.
      String value = input.getText().toString().trim();
      if (value.isEmpty()) {
        fail("Lengkapi isian terlebih dahulu.");
        return;
      }
      request(joining ? FamilyData.json("action", "accept", "code", value)
        : FamilyData.json("action", "invite", "email", value));
    }));
    form.addView(host.text(joining
      ? "Masuk menggunakan akun Google yang diundang. Catatan sebelumnya tetap tersimpan terpisah."
      : "Kode berlaku 24 jam untuk satu email dan hanya dapat dipakai sekali.",
      11, 0xFF55758A, false));
  }

  /**
   * Batal only closes the dialog; only the positive button runs the action.
   */
  private void confirm(String title, String message, Runnable action) {
    new AlertDialog.Builder(host).setTitle(title).setMessage(message)
      .setNegativeButton("Batal", null)
      .setPositiveButton("Lanjutkan", (dialog, option) -> action.run()).show();
  }

  private void toggle(View panel) {
    panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  /**
   * When mode never ran, as for non-owners, error is null and the message falls back to a toast.
   */
  private void fail(String message) {
    if (error != null) {
      error.setText(message);
      error.setVisibility(View.VISIBLE);
    } else {
      host.toast(message);
    }
  }

  /**
   * Expiry is read from expires_at, falling back to expiresAt, as epoch milliseconds; if both are
   * missing, 0 is formatted. The Indonesian locale gives Indonesian month abbreviations.
   */
  private String when(JSONObject invite) {
    SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm",
      new Locale("id", "ID"));
    return format.format(new Date(invite.optLong("expires_at", invite.optLong("expiresAt"))));
  }

  private void showCode(JSONObject invite) {
    String code = invite.optString("code");
    // A missing or null code opens no dialog, and this guard also covers invite results passed in
    // from request.
    if (code.isEmpty() || code.equals("null")) return;
    LinearLayout body = host.column();
    body.setPadding(host.dp(22), host.dp(12), host.dp(22), host.dp(20));
    body.addView(host.text(invite.optString("email"), 14, 0xFF234B65, true));
    host.gap(body, 12);
    // Shows the code in groups of four characters.
    TextView codeView = host.text(code.replaceAll("(.{4})(?!$)", "$1 "),
      24, 0xFF286B98, true);
    // The regex adds a space after each full group of four unless that group ends the string, so
    // ABCDEFGHIJ shows as ABCD EFGH IJ and ABCDEFGH as ABCD EFGH. The copy button uses the
    // ungrouped code.
    codeView.setTextIsSelectable(true);
    body.addView(codeView);
    host.gap(body, 10);
    body.addView(host.text("Berlaku sampai " + when(invite), 12, 0xFF55758A, false));
    body.addView(host.button("Salin kode", "", true, () -> {
      ClipboardManager clipboard = (ClipboardManager) host.getSystemService(MainActivity.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText("Kode undangan", code));
      host.toast("Kode disalin.");
    }));
    new AlertDialog.Builder(host).setTitle("Undangan orang tua").setView(body)
      .setPositiveButton("Tutup", null).show();
  }

  /**
   * Calls made while a request is running are dropped, so a double tap sends one request.
   */
  private void request(JSONObject body) {
    if (busy) return;
    busy = true;
    new Thread(() -> {
      try {
        JSONObject result = api.post("/api/parents", body);
        // Both branches clear busy on the UI thread before checking isDestroyed, so the guard
        // reopens even when the activity is gone and nothing else runs.
        host.runOnUiThread(() -> {
          busy = false;
          if (host.isDestroyed()) return;
          host.parentChanged();
          // For invites the server response itself is handed to showCode, so it is read like an
          // invite entry with code, email and expiry fields.
          if (body.optString("action").equals("invite")) showCode(result);
          else host.toast("Perubahan keluarga tersimpan.");
        });
      } catch (Exception error) {
        host.runOnUiThread(() -> {
          busy = false;
          if (host.isDestroyed()) return;
          // An ApiError with code existing_family makes the user confirm. The same body is then
          // re-sent with confirmExistingFamily set to true; the empty catch exists because
          // JSONObject.put declares a checked exception.
          if (error instanceof ApiClient.ApiError &&
            ((ApiClient.ApiError) error).code.equals("existing_family")) {
            confirm("Gabung keluarga bersama?",
              "Catatan keluarga Anda saat ini tetap tersimpan terpisah. Catatan itu tersedia kembali jika keluar dari keluarga bersama.",
              () -> {
                try { body.put("confirmExistingFamily", true); } catch (Exception ignored) { }
                request(body);
              });
          } else {
            // An exception without a message gets a generic retry text.
            fail(error.getMessage() == null ? "Belum berhasil. Coba lagi." : error.getMessage());
          }
        });
      }
    }, "parent-invitation").start();
  }
}
