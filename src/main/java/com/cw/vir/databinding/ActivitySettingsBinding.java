/*
 * Binds the activity_settings layout to typed references for its cards, buttons, switches,
 * progress indicators, text views, row containers and toolbar, so callers never look them up
 * themselves. Both inflate overloads build the view tree and pass it to bind, and a caller may
 * also call bind directly on a tree that is already inflated. bind resolves each required id in a
 * fixed alphabetical order. It either builds the binding through the private constructor or
 * throws, naming the first id it could not find. The object holds nothing beyond these final view
 * references.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The root of the inflated tree, returned by getRoot. bind casts whatever root it receives to
   * LinearLayout, so a layout whose root is another type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public view field below, this is set only by bind through the private constructor.
   * bind throws before construction if any lookup returned null, so no field is null on an
   * existing binding.
   */
  @NonNull
  public final MaterialCardView aboutSection;

  @NonNull
  public final MaterialButton cancelDownload;

  @NonNull
  public final MaterialButton clearRuntimeData;

  @NonNull
  public final MaterialCardView debugSection;

  @NonNull
  public final MaterialButton downloadAll;

  @NonNull
  public final LinearLayout downloadPanel;

  @NonNull
  public final TextView downloadPercent;

  @NonNull
  public final LinearProgressIndicator downloadProgress;

  @NonNull
  public final TextView downloadStatus;

  @NonNull
  public final MaterialButton hostPermissions;

  @NonNull
  public final MaterialButton importModule;

  @NonNull
  public final TextView inspectorNote;

  @NonNull
  public final SwitchMaterial inspectorSwitch;

  @NonNull
  public final MaterialButton launchGms;

  @NonNull
  public final MaterialButton launchVending;

  @NonNull
  public final MaterialCardView maintenanceSection;

  @NonNull
  public final MaterialButton manageRegistry;

  @NonNull
  public final LinearLayout microgRows;

  @NonNull
  public final MaterialCardView microgSection;

  @NonNull
  public final SwitchMaterial microgSwitch;

  @NonNull
  public final LinearLayout moduleRows;

  @NonNull
  public final TextView modulesEmpty;

  @NonNull
  public final MaterialButton openAbout;

  @NonNull
  public final MaterialButton resetContainer;

  @NonNull
  public final MaterialButton runGmsProbe;

  @NonNull
  public final MaterialButton runProbe;

  @NonNull
  public final LinearProgressIndicator screenProgress;

  /**
   * This is the only button typed as AppCompatImageButton rather than MaterialButton. Its lookup
   * casts to that type, so changing the view's class in the layout means changing this field's
   * type too.
   */
  @NonNull
  public final AppCompatImageButton serverConfig;

  /**
   * ActivityXposedManagerBinding uses the same R.id.toolbar constant. The lookups never clash
   * because each search is confined to its own root.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView xposedNote;

  @NonNull
  public final MaterialCardView xposedSection;

  @NonNull
  public final SwitchMaterial xposedSwitch;

  /**
   * The constructor is private so that bind is the only way to create a binding, which is what
   * backs the non-null fields. Arguments are stored one to one, in the same order bind resolves
   * them.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView aboutSection, @NonNull MaterialButton cancelDownload,
      @NonNull MaterialButton clearRuntimeData, @NonNull MaterialCardView debugSection,
      @NonNull MaterialButton downloadAll, @NonNull LinearLayout downloadPanel,
      @NonNull TextView downloadPercent, @NonNull LinearProgressIndicator downloadProgress,
      @NonNull TextView downloadStatus, @NonNull MaterialButton hostPermissions,
      @NonNull MaterialButton importModule, @NonNull TextView inspectorNote,
      @NonNull SwitchMaterial inspectorSwitch, @NonNull MaterialButton launchGms,
      @NonNull MaterialButton launchVending, @NonNull MaterialCardView maintenanceSection,
      @NonNull MaterialButton manageRegistry, @NonNull LinearLayout microgRows,
      @NonNull MaterialCardView microgSection, @NonNull SwitchMaterial microgSwitch,
      @NonNull LinearLayout moduleRows, @NonNull TextView modulesEmpty,
      @NonNull MaterialButton openAbout, @NonNull MaterialButton resetContainer,
      @NonNull MaterialButton runGmsProbe, @NonNull MaterialButton runProbe,
      @NonNull LinearProgressIndicator screenProgress, @NonNull AppCompatImageButton serverConfig,
      @NonNull MaterialToolbar toolbar, @NonNull TextView xposedNote,
      @NonNull MaterialCardView xposedSection, @NonNull SwitchMaterial xposedSwitch) {
    this.rootView = rootView;
    this.aboutSection = aboutSection;
    this.cancelDownload = cancelDownload;
    this.clearRuntimeData = clearRuntimeData;
    this.debugSection = debugSection;
    this.downloadAll = downloadAll;
    this.downloadPanel = downloadPanel;
    this.downloadPercent = downloadPercent;
    this.downloadProgress = downloadProgress;
    this.downloadStatus = downloadStatus;
    this.hostPermissions = hostPermissions;
    this.importModule = importModule;
    this.inspectorNote = inspectorNote;
    this.inspectorSwitch = inspectorSwitch;
    this.launchGms = launchGms;
    this.launchVending = launchVending;
    this.maintenanceSection = maintenanceSection;
    this.manageRegistry = manageRegistry;
    this.microgRows = microgRows;
    this.microgSection = microgSection;
    this.microgSwitch = microgSwitch;
    this.moduleRows = moduleRows;
    this.modulesEmpty = modulesEmpty;
    this.openAbout = openAbout;
    this.resetContainer = resetContainer;
    this.runGmsProbe = runGmsProbe;
    this.runProbe = runProbe;
    this.screenProgress = screenProgress;
    this.serverConfig = serverConfig;
    this.toolbar = toolbar;
    this.xposedNote = xposedNote;
    this.xposedSection = xposedSection;
    this.xposedSwitch = xposedSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This overload uses no parent, so the root gets no layout params from a container and is not
   * attached; the caller must place it in a hierarchy.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, when given, only lets the inflater produce layout params for the root, and
   * attachToParent decides whether the root is also added to it. Passing true with a null parent
   * fails with a NullPointerException at addView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout root itself rather than the
    // parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // The root is added before bind runs, so if bind then throws for a missing id, the root stays
    // attached to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind accepts any activity_settings tree. Lookups follow alphabetical field order and the first
   * null ends the search. For example, with both cancel_download and toolbar absent, only
   * cancel_download is reported.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      // Each step writes id before searching, so a labeled break leaves id holding the failing
      // view's id for the message built after the block.
      id = R.id.about_section;
      // ViewBindings.findChildViewById searches the root's children and their descendants, not the
      // root itself. Its generic result is cast at this assignment, so a view with this id but a
      // different class throws a ClassCastException instead of breaking out.
      MaterialCardView aboutSection = ViewBindings.findChildViewById(rootView, id);
      if (aboutSection == null) {
        break missingId;
      }

      id = R.id.cancel_download;
      MaterialButton cancelDownload = ViewBindings.findChildViewById(rootView, id);
      if (cancelDownload == null) {
        break missingId;
      }

      id = R.id.clear_runtime_data;
      MaterialButton clearRuntimeData = ViewBindings.findChildViewById(rootView, id);
      if (clearRuntimeData == null) {
        break missingId;
      }

      id = R.id.debug_section;
      MaterialCardView debugSection = ViewBindings.findChildViewById(rootView, id);
      if (debugSection == null) {
        break missingId;
      }

      id = R.id.download_all;
      MaterialButton downloadAll = ViewBindings.findChildViewById(rootView, id);
      if (downloadAll == null) {
        break missingId;
      }

      id = R.id.download_panel;
      LinearLayout downloadPanel = ViewBindings.findChildViewById(rootView, id);
      if (downloadPanel == null) {
        break missingId;
      }

      id = R.id.download_percent;
      TextView downloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (downloadPercent == null) {
        break missingId;
      }

      id = R.id.download_progress;
      LinearProgressIndicator downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.download_status;
      TextView downloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatus == null) {
        break missingId;
      }

      id = R.id.host_permissions;
      MaterialButton hostPermissions = ViewBindings.findChildViewById(rootView, id);
      if (hostPermissions == null) {
        break missingId;
      }

      id = R.id.import_module;
      MaterialButton importModule = ViewBindings.findChildViewById(rootView, id);
      if (importModule == null) {
        break missingId;
      }

      id = R.id.inspector_note;
      TextView inspectorNote = ViewBindings.findChildViewById(rootView, id);
      if (inspectorNote == null) {
        break missingId;
      }

      id = R.id.inspector_switch;
      SwitchMaterial inspectorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (inspectorSwitch == null) {
        break missingId;
      }

      id = R.id.launch_gms;
      MaterialButton launchGms = ViewBindings.findChildViewById(rootView, id);
      if (launchGms == null) {
        break missingId;
      }

      id = R.id.launch_vending;
      MaterialButton launchVending = ViewBindings.findChildViewById(rootView, id);
      if (launchVending == null) {
        break missingId;
      }

      id = R.id.maintenance_section;
      MaterialCardView maintenanceSection = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceSection == null) {
        break missingId;
      }

      id = R.id.manage_registry;
      MaterialButton manageRegistry = ViewBindings.findChildViewById(rootView, id);
      if (manageRegistry == null) {
        break missingId;
      }

      id = R.id.microg_rows;
      LinearLayout microgRows = ViewBindings.findChildViewById(rootView, id);
      if (microgRows == null) {
        break missingId;
      }

      id = R.id.microg_section;
      MaterialCardView microgSection = ViewBindings.findChildViewById(rootView, id);
      if (microgSection == null) {
        break missingId;
      }

      id = R.id.microg_switch;
      SwitchMaterial microgSwitch = ViewBindings.findChildViewById(rootView, id);
      if (microgSwitch == null) {
        break missingId;
      }

      id = R.id.module_rows;
      LinearLayout moduleRows = ViewBindings.findChildViewById(rootView, id);
      if (moduleRows == null) {
        break missingId;
      }

      id = R.id.modules_empty;
      TextView modulesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (modulesEmpty == null) {
        break missingId;
      }

      id = R.id.open_about;
      MaterialButton openAbout = ViewBindings.findChildViewById(rootView, id);
      if (openAbout == null) {
        break missingId;
      }

      id = R.id.reset_container;
      MaterialButton resetContainer = ViewBindings.findChildViewById(rootView, id);
      if (resetContainer == null) {
        break missingId;
      }

      id = R.id.run_gms_probe;
      MaterialButton runGmsProbe = ViewBindings.findChildViewById(rootView, id);
      if (runGmsProbe == null) {
        break missingId;
      }

      id = R.id.run_probe;
      MaterialButton runProbe = ViewBindings.findChildViewById(rootView, id);
      if (runProbe == null) {
        break missingId;
      }

      id = R.id.screen_progress;
      LinearProgressIndicator screenProgress = ViewBindings.findChildViewById(rootView, id);
      if (screenProgress == null) {
        break missingId;
      }

      id = R.id.server_config;
      AppCompatImageButton serverConfig = ViewBindings.findChildViewById(rootView, id);
      if (serverConfig == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.xposed_note;
      TextView xposedNote = ViewBindings.findChildViewById(rootView, id);
      if (xposedNote == null) {
        break missingId;
      }

      id = R.id.xposed_section;
      MaterialCardView xposedSection = ViewBindings.findChildViewById(rootView, id);
      if (xposedSection == null) {
        break missingId;
      }

      id = R.id.xposed_switch;
      SwitchMaterial xposedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (xposedSwitch == null) {
        break missingId;
      }

      // This is reached only after every lookup succeeded. The LinearLayout cast runs here, so a
      // tree with all ids present but a different root type fails with a ClassCastException, not
      // the missing-view message.
      return new ActivitySettingsBinding((LinearLayout) rootView, aboutSection, cancelDownload,
          clearRuntimeData, debugSection, downloadAll, downloadPanel, downloadPercent,
          downloadProgress, downloadStatus, hostPermissions, importModule, inspectorNote,
          inspectorSwitch, launchGms, launchVending, maintenanceSection, manageRegistry, microgRows,
          microgSection, microgSwitch, moduleRows, modulesEmpty, openAbout, resetContainer,
          runGmsProbe, runProbe, screenProgress, serverConfig, toolbar, xposedNote, xposedSection,
          xposedSwitch);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // shows the layout id instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, an absent download_panel produces a NullPointerException whose message ends in
    // id/download_panel.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
