/*
 * Lists shared-reward claims, where siblings pool stars for one reward, and opens the form that
 * starts one. view shows only claims that are collecting, requested or approved, in reverse order,
 * and shows a child only the claims they take part in. The buttons send sharedAccept, sharedCancel
 * or sharedReview through host.submitShared; accepting, cancelling and rejecting first ask through
 * host.sharedConfirm. create limits partners to the reward's eligible children, builds one amount
 * field per partner, and posts the non-zero amounts with sharedCreate. parent switches between
 * parent review actions and child accept and cancel actions.
 */
package id.tumbuh.keluarga;

import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSharedRewards {
  final MainActivity host;
  final JSONObject family;
  final String cid;
  /**
   * cid is matched against each participant's childId in view and marks the requester's row in
   * create; parent selects the parent-side buttons.
   */
  final boolean parent;

  NativeSharedRewards(MainActivity host, JSONObject family, String cid, boolean parent) {
    this.host = host;
    this.family = family;
    this.cid = cid;
    this.parent = parent;
  }

  /**
   * rewardPartners is used whenever the key exists, even if its array is empty; otherwise all
   * children are used.
   */
  List<JSONObject> partners() {
    return FamilyData.array(family, family.has("rewardPartners") ? "rewardPartners" : "children");
  }

  LinearLayout view() {
    LinearLayout container = host.card(Color.WHITE);
    container.addView(host.text("Patungan hadiah", 18, 0xFF234B65, true));
    host.gap(container, 7);
    container.addView(host.text("Gabungkan bintang untuk satu hadiah bersama kakak/adik.",
      12, 0xFF55758A, false));
    List<JSONObject> claims = new ArrayList<>(FamilyData.array(family, "sharedClaims"));
    // A reversed copy, so later entries in sharedClaims are listed first and the family data keeps
    // its order.
    Collections.reverse(claims);
    boolean rendered = false;
    for (JSONObject claim : claims) {
      JSONObject relevant = null;
      // If cid appears more than once, the last matching participant is used.
      for (JSONObject participant : FamilyData.array(claim, "participants")) {
        if (participant.optString("childId").equals(cid)) relevant = participant;
      }
      // Children skip claims they are not part of; parents see every claim that passes the status
      // filter.
      if (relevant == null && !parent) continue;
      if (!Arrays.asList("collecting", "requested", "approved")
          .contains(claim.optString("status"))) continue;
      rendered = true;
      String status = claim.optString("status");
      boolean finished = status.equals("cancelled") || status.equals("rejected");
      host.gap(container, 20);
      container.addView(host.text(claim.optString("title"), 16, 0xFF234B65, true));
      container.addView(host.text(claim.optInt("cost") + " bintang bersama · " +
        claim.optString("date"), 12, 0xFF286B98, false));
      String statusLabel = status.equals("collecting") ? "Menunggu saudara"
        : status.equals("requested") ? "Menunggu orang tua"
        : status.equals("approved") ? "Disetujui"
        : status.equals("delivered") ? "Sudah diberikan"
        : status.equals("rejected") ? "Ditolak" : "Dibatalkan";
      host.gap(container, 6);
      container.addView(host.text(statusLabel, 12, 0xFF286B98, true));
      for (JSONObject participant : FamilyData.array(claim, "participants")) {
        boolean accepted = participant.optBoolean("accepted");
        host.gap(container, 8);
        container.addView(host.text(participant.optString("name") + " · " +
          participant.optInt("amount") + " ★ · " +
          (finished ? accepted ? "Dikembalikan" : "Tidak dipotong" :
            accepted ? "Disetujui" : "Belum setuju"), 12, 0xFF55758A, false));
      }
      // For a child, mine is never null here, because claims without them were skipped above; for
      // a parent the !parent test stops before mine is read.
      JSONObject mine = relevant;
      // A child gets the accept button only while the claim is collecting and their own share is
      // not yet accepted; confirming reserves their amount.
      if (status.equals("collecting") && !parent && !mine.optBoolean("accepted")) {
        container.addView(host.button("Setujui " + mine.optInt("amount") + " bintang" +
          (parent ? " atas nama " + mine.optString("name") : ""), "check", true, () ->
          host.sharedConfirm("Kontribusi " + mine.optInt("amount") + " bintang untuk " +
            claim.optString("title") + " akan dicadangkan. Lanjutkan?", () ->
              host.submitShared("sharedAccept", FamilyData.json("id", claim.optString("id")), null))));
      }
      // For a parent this button rejects the claim through sharedReview, and for a child it
      // cancels it through sharedCancel; both send status rejected.
      if (status.equals("collecting") || status.equals("requested")) {
        container.addView(host.button(parent ? "Tolak patungan" : "Batalkan patungan", "close", false, () ->
          host.sharedConfirm("Semua kontribusi yang sudah dicadangkan akan kembali ke masing-masing anak. Lanjutkan?", () ->
            host.submitShared(parent ? "sharedReview" : "sharedCancel",
              FamilyData.json("id", claim.optString("id"), "status", "rejected"), null))));
      }
      if (parent && status.equals("requested")) {
        container.addView(host.button("Setujui hadiah bersama", "check", true, () ->
          host.submitShared("sharedReview",
            FamilyData.json("id", claim.optString("id"), "status", "approved"), null)));
      }
      if (parent && status.equals("approved")) {
        container.addView(host.button("Sudah diberikan", "gift", true, () ->
          host.submitShared("sharedReview",
            FamilyData.json("id", claim.optString("id"), "status", "delivered"), null)));
      }
    }
    // The card hides itself when no claim was shown.
    if (!rendered) container.setVisibility(View.GONE);
    return container;
  }

  /**
   * Does nothing unless the reward allows sharing (true when the key is absent), at least two
   * candidates remain and cost is at least 2; for example, cost 1 or a single eligible child opens
   * no form.
   */
  void create(JSONObject reward) {
    List<JSONObject> candidates = new ArrayList<>(partners());
    JSONArray eligible = reward.optJSONArray("eligibleChildIds");
    if (eligible != null) {
      // When eligibleChildIds is present, any candidate whose id is not listed is removed; when it
      // is absent, every partner stays.
      candidates.removeIf((child) -> {
        for (int index = 0; index < eligible.length(); index++) {
          if (eligible.optString(index).equals(child.optString("id"))) return false;
        }
        return true;
      });
    }
    if (!reward.optBoolean("allowShared", true) || candidates.size() < 2 ||
        reward.optInt("cost") < 2) return;
    NativeForm form = new NativeForm(host, "Patungan hadiah",
      "Isi kontribusi pengaju dan minimal satu saudara. Kosongkan yang tidak ikut. Total harus sama dengan harga hadiah. Setiap anak menyetujui lewat akun anak masing-masing.",
      parent ? "Buat patungan" : "Buat & setujui kontribusiku", (values, dialog) -> {
        JSONArray contributions = new JSONArray();
        // The keys amount_0, amount_1 and so on map back by index into candidates, so that list
        // must not change between building the fields and reading them. Blank and zero entries are
        // left out, and a non-integer such as 2.5 throws with a message.
        for (int index = 0; index < candidates.size(); index++) {
          String raw = values.optString("amount_" + index);
          if (raw.isEmpty()) continue;
          int amount;
          try { amount = Integer.parseInt(raw); }
          catch (Exception ignored) { throw new Exception("Kontribusi harus berupa bintang bulat."); }
          if (amount != 0) contributions.put(FamilyData.json(
            "childId", candidates.get(index).optString("id"), "amount", amount));
        }
        host.submitShared("sharedCreate", FamilyData.json(
          "id", reward.optString("id"), "contributions", contributions), dialog);
      });
    form.note(reward.optString("title") + " · " + reward.optInt("cost") + " bintang");
    for (int index = 0; index < candidates.size(); index++) {
      JSONObject child = candidates.get(index);
      // The requester's own row is marked pengaju, and each row shows that child's star balance.
      EditText field = form.number("amount_" + index, child.optString("name") +
        (child.optString("id").equals(cid) ? " (pengaju)" : "") +
        " · " + host.tr("Saldo") + " " + child.optInt("balance") + " ★", "");
      field.setInputType(InputType.TYPE_CLASS_NUMBER);
      field.setHint("0");
    }
    host.openShared(form);
  }
}
