/*
 * Shows the parent's profile card with avatar, relationship, name and email, and opens two forms
 * from it: one edits name, birth date and relationship, and the other replaces the photo. Both
 * forms end in save. It checks the input, adds the profile's version, and sends the request on a
 * worker thread. Back on the UI thread it closes the dialog and calls host.parentChanged. The
 * profile JSON is read once in the constructor and is never updated here, so every form starts
 * from the values loaded when this object was built.
 */
package id.tumbuh.keluarga;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class NativeParentProfile {
  private final MainActivity host;
  private final ApiClient api;
  private final JSONObject profile;

  NativeParentProfile(MainActivity host, ApiClient api, JSONObject data) {
    this.host = host;
    this.api = api;
    this.profile = FamilyData.object(data, "profile");
  }

  LinearLayout view() {
    LinearLayout parentCard = host.card(Color.WHITE);
    LinearLayout identity = host.row();
    // The avatar starts as the placeholder that host.avatar builds from the name, and a stored
    // photo is loaded over it only when photoId is non-empty.
    ImageView avatar = host.avatar(FamilyData.json("name", profile.optString("name"),
      "parent", true), 64);
    String photoId = profile.optString("photoId");
    if (!photoId.isEmpty()) {
      host.loadImage("/api/parent-profile/photo/" + photoId, avatar);
    }
    avatar.setContentDescription("Ganti foto profil orang tua");
    // Tapping the avatar opens the photo-only form.
    avatar.setOnClickListener(view -> photo());
    identity.addView(avatar, new LinearLayout.LayoutParams(host.dp(64), host.dp(64)));
    LinearLayout information = host.column();
    information.setPadding(host.dp(14), 0, 0, 0);
    // For relationship father the header reads 'PROFIL ORANG TUA · Ayah'; for a blank or unknown
    // relationship the separator and suffix are dropped.
    information.addView(host.textRaw(host.tr("PROFIL ORANG TUA") +
      (relationshipLabel().isEmpty() ? "" : " · " + relationshipLabel()),
      9, 0xFF286B98, true));
    host.gap(information, 3);
    information.addView(host.textRaw(profile.optString("name", host.tr("Orang tua")),
      18, 0xFF234B65, true));
    information.addView(host.textRaw(profile.optString("email"), 12, 0xFF55758A, false));
    identity.addView(information, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    parentCard.addView(identity);
    host.gap(parentCard, 16);
    View rule = new View(host);
    rule.setBackgroundColor(0xFFCFE5F2);
    parentCard.addView(rule, new LinearLayout.LayoutParams(-1, host.dp(1)));
    host.gap(parentCard, 3);
    Button edit = host.button("Edit profil", "edit", false, this::edit);
    edit.setTextSize(11);
    edit.setBackground(host.shape(0xFFEDF7FE, 10, 0xFFC7E0F0));
    parentCard.addView(edit);
    return parentCard;
  }

  /**
   * Maps the stored relationship code to a translated label through two parallel arrays, so index
   * i of values must match index i of labels, and both must stay in step with the choice lists in
   * edit; a code not listed yields an empty string.
   */
  private String relationshipLabel() {
    String[] values = {"father", "mother", "grandfather", "grandmother", "uncle", "aunt"};
    String[] labels = {"Ayah", "Ibu", "Kakek", "Nenek", "Paman", "Bibi"};
    String relationship = profile.optString("relationship");
    for (int index = 0; index < values.length; index++) {
      if (values[index].equals(relationship)) return host.tr(labels[index]);
    }
    return "";
  }

  /**
   * photoOnly says which form called: the profile form needs a relationship and the photo form
   * needs a picked photo, and either failure shows a message on the form and sends nothing.
   */
  private void save(JSONObject body, NativeForm form, boolean photoOnly) throws Exception {
    String relationship = body.optString("relationship");
    if (!photoOnly && relationship.isEmpty()) {
      form.fail("Pilih hubungan keluarga.");
      return;
    }
    if (photoOnly && form.photo == null) {
      form.fail("Pilih foto profil terlebih dahulu.");
      return;
    }
    // The version comes from the profile as loaded at construction and is 0 when absent.
    body.put("version", profile.optInt("version"));
    // The photo form has no name, relationship or birth date fields, so the current values are
    // copied in and go with the upload unchanged.
    if (photoOnly) {
      body.put("name", profile.optString("name"));
      body.put("relationship", profile.optString("relationship"));
      body.put("dob", profile.optString("dob"));
    }
    form.busy(true);
    // The request runs off the UI thread. The form stays busy until the worker reports back, and
    // both outcomes are posted with runOnUiThread because dialogs and views may only be touched
    // there.
    new Thread(() -> {
      try {
        if (photoOnly) {
          api.upload("/api/parent-profile", body, form.photo);
        } else {
          api.post("/api/parent-profile", body);
        }
        host.runOnUiThread(() -> {
          form.dialog.dismiss();
          host.parentChanged();
        });
      } catch (Exception error) {
        // On failure the dialog stays open with the exception message, so the user can retry.
        host.runOnUiThread(() -> form.fail(error.getMessage()));
      }
    }, "parent-profile-save").start();
  }

  private void edit() {
    NativeForm form = new NativeForm(host, "Edit profil orang tua", "", "Simpan",
      (body, dialog) -> save(body, dialog, false));
    form.string("name", "Nama", profile.optString("name"));
    form.date("dob", "Tanggal lahir", profile.optString("dob"));
    // Labels and values are parallel arrays; the leading empty value is the placeholder, which
    // save rejects as a missing relationship.
    form.choice("relationship", "Hubungan keluarga",
      new String[]{"Pilih hubungan keluarga", "Ayah", "Ibu", "Kakek", "Nenek", "Paman", "Bibi"},
      new String[]{"", "father", "mother", "grandfather", "grandmother", "uncle", "aunt"},
      profile.optString("relationship"));
    form.readOnly("Email Google", profile.optString("email"));
    form.note("Email mengikuti akun Google yang digunakan untuk masuk.");
    host.openShared(form);
  }

  void photo() {
    NativeForm form = new NativeForm(host, "Foto profil orang tua",
      "Pilih foto dari galeri atau ambil langsung dengan kamera.", "Simpan",
      (body, dialog) -> save(body, dialog, true));
    form.photo("Foto profil orang tua");
    // The preview shows the current photo, when there is one, before a new one is chosen.
    if (!profile.optString("photoId").isEmpty()) {
      form.preview.setVisibility(View.VISIBLE);
      host.loadImage("/api/parent-profile/photo/" + profile.optString("photoId"), form.preview);
    }
    host.openShared(form);
  }
}
