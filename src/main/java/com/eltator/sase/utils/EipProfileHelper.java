/*
 * Builds, stores and compares the device's EIP profile, a JSON model that is also kept as XML.
 * initClient must run first, because it sets the Android context that the instance methods read.
 * writeDefaultProfile queries the session SDK once per WaQesisMethod and pulls passcode,
 * encryption and OS details from three of the replies. It passes them to buildDefaultProfile,
 * which fills a profile from the bundled default asset, writes it to two files and to preferences,
 * and records whether it differs from the profile saved before. The static loaders read those
 * preferences back.
 */
package com.eltator.sase.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.enums.WaQesisMethod;
import com.eltator.sase.models.entities.Antimalware;
import com.eltator.sase.models.entities.Antiphishing;
import com.eltator.sase.models.entities.AppList;
import com.eltator.sase.models.entities.Browser;
import com.eltator.sase.models.entities.CloudStorage;
import com.eltator.sase.models.entities.DiskBackup;
import com.eltator.sase.models.entities.DiskEncryption;
import com.eltator.sase.models.entities.EipProfile;
import com.eltator.sase.models.entities.Firewall;
import com.eltator.sase.models.entities.GeneralInfo;
import com.eltator.sase.models.entities.HealthAgent;
import com.eltator.sase.models.entities.MalwareList;
import com.eltator.sase.models.entities.Messenger;
import com.eltator.sase.models.entities.Mobile;
import com.eltator.sase.models.entities.PatchManagement;
import com.eltator.sase.models.entities.PublicFileSharing;
import com.eltator.sase.models.entities.RemoteControl;
import com.eltator.sase.models.entities.Software;
import com.eltator.sase.models.entities.SoftwareContainer;
import com.eltator.sase.models.entities.SoftwareList;
import com.eltator.sase.models.entities.VirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import json.JsonObject;
import org.json.JSONException;
import sdk.SessionManager;
import app.network.FileHelper;

public class EipProfileHelper {

    /**
     * Taken from the application when the helper is created; the static loaders fetch their own
     * store instead, since they cannot see this field.
     */
    PreferenceStore preferences = SaseApplication.getPreferenceStore();

    /**
     * Set only by initClient; buildDefaultProfile, the save methods and the default-profile
     * writers all dereference it.
     */
    private Context context;

    /**
     * Returns an empty EipProfile when no profile is stored; otherwise parses the stored JSON with
     * Gson, so the result reflects whatever buildDefaultProfile last saved.
     */
    public static EipProfile loadEipProfile(Context context) {

        EipProfile eipProfile = new EipProfile();

        String saved_proile = context.getString(R.string.pref_eip_profile);
        PreferenceStore preferences = SaseApplication.getPreferenceStore();

        if (preferences.contains(saved_proile)) {

            String json = preferences.getString(saved_proile, "");

            eipProfile = new Gson().fromJson(json, EipProfile.class);

            return eipProfile;
        } else
            return new EipProfile();
    }

    /**
     * Returns the stored XML string when present; otherwise returns the bundled default resource
     * text as read, without converting it to XML.
     */
    public static String loadDefaultXml(Context context, PreferenceStore preferences) {

        String default_json = GeneralUtils.readRawResource(context,
                R.raw.default_portal_eip_json);

        String saved_proile = context.getString(R.string.pref_eip_profile_xml_str);

        if (preferences.contains(saved_proile)) {
            return preferences.getString(saved_proile, "");

        } else
            return default_json;
    }

    /**
     * Called from writeDefaultProfile: version becomes the OS major, and the two flags go into the
     * mobile section.
     */
    private void buildDefaultProfile(String device_mac, boolean isDiskEncrytped, boolean isPasscodeProtected,
                                     String version, String osName, String userName) {

        String default_profile_filename_json = context.getFilesDir().getAbsolutePath() + File.separator
                + "DefaultEIPProfileJSON.txt";

        String default_profile_filename_xml = context.getFilesDir().getAbsolutePath() + File.separator
                + "DefaultEIPProfileXML.xml";

        // Starts from the bundled default asset on every call, so fields of the kept sections that
        // are not set below keep the asset's values.
        String json = FileHelper.readAsset(context, "default_portal_eip.json");

        EipProfile eipProfile_default = new Gson().fromJson(json, EipProfile.class);

        //Load old json here
        EipProfile eipProfile_saved = loadEipProfile(context);

        //Override
        DiskEncryption diskEncryption = eipProfile_default.getDiskEncryption();

        // Disk encryption and health agent are kept from the asset when present, but their
        // software list is always replaced by one holding a single blank Software.
        if (diskEncryption == null)
            diskEncryption = new DiskEncryption();

        SoftwareList softwareList = new SoftwareList();
        Software software = new Software();

        List<Software> l_software = new ArrayList<>();

        l_software.add(software);

        softwareList.setItems(l_software);

        diskEncryption.setSoftwares(softwareList);

        eipProfile_default.setDiskEncryption(diskEncryption);
        //Health Agent
        HealthAgent healthAgent = eipProfile_default.getHealthAgent();

        if (healthAgent == null)
            healthAgent = new HealthAgent();

        softwareList = new SoftwareList();
        // Each section gets its own new list and Software, so no two sections share a list
        // instance.
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        healthAgent.setSoftwares(softwareList);

        eipProfile_default.setHealthAgent(healthAgent);

        //GeneralInfo
        GeneralInfo generalInfo = eipProfile_default.getGeneralInfo();

        if (generalInfo == null)
            generalInfo = new GeneralInfo();

        // OS product and minor are fixed literals; host name and vendor come from Build, and the
        // major comes from the os_version reported by the OS_INFO query.
        generalInfo.setOsProduct("Android");
        generalInfo.setOsMajor(version);
        generalInfo.setOsVendor(Build.MANUFACTURER);
        generalInfo.setHostName("" + Build.HOST);
        generalInfo.setOsMinor("7");
        generalInfo.setUserName(userName);

        //Mobile
        Mobile mobile = eipProfile_default.getMobile();

        if (mobile == null)
            mobile = new Mobile();

        // Device checks fill the flags; IMEI, phone number and check-in time are blanked, and both
        // app lists are emptied on every rebuild.
        mobile.setModel(GeneralUtils.getDeviceModel());
        mobile.setBiometricSupport(DeviceInfo.isBiometricSupported(SaseApplication.getAppContext()));
        mobile.setPasscode(isPasscodeProtected);
        mobile.setJailBroken(RootDetector.isRooted(context));
        mobile.setDiskEncrypted(isDiskEncrytped);
        mobile.setImei("");
        mobile.setPhoneNumber("");
        mobile.setCheckInTime("");

        AppList appList = new AppList();
        appList.setApps(new ArrayList<>());
        mobile.setApps(appList);

        MalwareList malwareList = new MalwareList();
        malwareList.setApps(new ArrayList<>());
        mobile.setMalwareApps(malwareList);

        //Context
        com.eltator.sase.models.entities.Context context = eipProfile_default.getContext();

        // From here on the name context means the profile's Context entity, not the Android
        // Context field, which is why the file paths and loadEipProfile above are resolved first.
        if (context == null)
            context = new com.eltator.sase.models.entities.Context();
        // Both times come from separate currentTimeMillis calls and are stored as decimal strings,
        // so they can differ by a millisecond.
        context.setGenerationTime("" + System.currentTimeMillis());
        context.setReportTime("" + System.currentTimeMillis());
        context.setVsacVersion("7.5.16");
        context.setDeviceTunnelIP("");
        context.setDeviceMac(device_mac);

        // The tunnel IP was reset to empty above and is overwritten only when GeneralUtils returns
        // a non-empty value.
        String tunnelip = GeneralUtils.getTunnelIp();

        if (!TextUtils.isEmpty(tunnelip))
            context.setDeviceTunnelIP(tunnelip);

        // Reattaching is needed because any of these three may have been created fresh when the
        // asset lacked them.
        eipProfile_default.setGeneralInfo(generalInfo);
        eipProfile_default.setMobile(mobile);
        eipProfile_default.setContext(context);

        //Others
        Antimalware antimalware = new Antimalware();
        // Each remaining section is replaced outright, dropping whatever the asset held for it,
        // and gets one blank Software in its own list.
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        antimalware.setSoftwares(softwareList);

        eipProfile_default.setAntimalware(antimalware);

        Firewall firewall = new Firewall();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        firewall.setSoftwares(softwareList);

        eipProfile_default.setFirewall(firewall);

        DiskBackup diskBackup = new DiskBackup();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        diskBackup.setSoftwares(softwareList);

        eipProfile_default.setDiskBackup(diskBackup);

        SoftwareContainer softwareContainer = new SoftwareContainer();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        softwareContainer.setSoftwares(softwareList);

        eipProfile_default.setSoftwareContainer(softwareContainer);

        PatchManagement patchManagement = new PatchManagement();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        patchManagement.setSoftwares(softwareList);

        eipProfile_default.setPatchManagement(patchManagement);

        PublicFileSharing publicFileSharing = new PublicFileSharing();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        publicFileSharing.setSoftwares(softwareList);

        eipProfile_default.setPublicFileSharing(publicFileSharing);

        Antiphishing antiphishing = new Antiphishing();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        antiphishing.setSoftwares(softwareList);

        eipProfile_default.setAntiphishing(antiphishing);

        Browser browser = new Browser();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        browser.setSoftwares(softwareList);

        eipProfile_default.setBrowser(browser);

        VirtualMachine virtualMachine = new VirtualMachine();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        virtualMachine.setSoftwares(softwareList);

        eipProfile_default.setVirtualMachine(virtualMachine);

        CloudStorage cloudStorage = new CloudStorage();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        cloudStorage.setSoftwares(softwareList);

        eipProfile_default.setCloudStorage(cloudStorage);

        Messenger messenger = new Messenger();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        messenger.setSoftwares(softwareList);

        eipProfile_default.setMessenger(messenger);

        RemoteControl remoteControl = new RemoteControl();
        softwareList = new SoftwareList();
        software = new Software();

        l_software = new ArrayList<>();
        l_software.add(software);
        softwareList.setItems(l_software);

        remoteControl.setSoftwares(softwareList);

        eipProfile_default.setRemoteControl(remoteControl);

        Gson gson = new GsonBuilder().create();
        // Serialized as EipProfile, the same type loadEipProfile parses back.
        String json_default = gson.toJson(eipProfile_default, EipProfile.class);

        String xml_default = "";

        try {

            // Wrapped under an eip root element; if conversion throws, xml_default stays empty, so
            // an empty XML file is written and saveEipProfileXml declines to replace the stored
            // XML.
            xml_default = GeneralUtils.wrapJsonAsXml(json_default, "eip");

        } catch (JSONException e) {

            AppLogger.error("WaOesisHelper", " Conversion Error " + e.getMessage());
        }

        // Both files are overwritten under the app files directory on every rebuild.
        FileUtils.writeFile(json_default, default_profile_filename_json);
        FileUtils.writeFile(xml_default, default_profile_filename_xml);

        saveEipProfileXml(xml_default);
        saveEipProfile(json_default);

        // eipProfile_saved was read before saveEipProfile replaced the stored JSON, so this
        // compares the previous profile with the new one rather than the new one with itself.
        boolean isDataChanged = hasProfileChanged(eipProfile_saved, eipProfile_default);

        // Stored as a boolean under a fixed preference key.
        preferences.put("pref_eip_data_differ", isDataChanged);
    }


    /**
     * The relative name is used only to test for and create the file through FileHelper; either
     * way writeDefaultProfile then writes to the full path under the files directory. If writing
     * the empty object fails, no query runs and only a debug line is logged.
     */
    public void ensureDefaultProfile(String userName) throws JSONException {

        String filename = "DefaultProfile.json";

        if (FileHelper.fileExists(context, filename)) {

            writeDefaultProfile(userName);
        } else {

            if (FileHelper.writeFile(context, filename, "{}")) {

                writeDefaultProfile(userName);
            } else {

                AppLogger.debugAtLevel2("WaOesisHelper", "Problem with Default profile creation");
            }
        }
    }


    public void writeDefaultProfile(String userName) throws JSONException {

        String filename = context.getFilesDir().getAbsolutePath() + File.separator
                + "DefaultProfile.json";

        AppLogger.debugAtLevel2("WaOesisHelper", "Default profile created , Filepath - " + filename);

        // Collects one object per query, keyed by the enum constant's name, for the file written
        // at the end.
        List<JsonObject> listObjects = new ArrayList<>();

        // These defaults hold when the matching constant is absent from WaQesisMethod; with no
        // OS_INFO, for example, both OS strings stay empty.
        boolean isPasscodeProtected = false;
        boolean isDiskEncrytped = false;

        String oSVersion = "";
        String oSName = "";

        for (WaQesisMethod method : WaQesisMethod.values()) {


            // For a method whose id is 4 the request is {"input":{"method":4}}.
            String data = "{\"input\":{\"method\":" + method.id + "}}";

            // Queries run one at a time in enum order on the SDK session singleton, which
            // initClient initializes.
            String output = SessionManager.getInstance().invoke(data);

            JsonObject methodObject = new JsonObject();

            methodObject.put(method.name(), new JsonObject(output));

            listObjects.add(methodObject);

            // Names are matched ignoring case, and each value is read from output.result of the
            // reply and cast to the expected type.
            if (method.name().equalsIgnoreCase("PASSWORD_LOCK")) {

                JsonObject jsonObject = new JsonObject(output);
                isPasscodeProtected = (boolean) jsonObject.getObject("output").getObject("result").get("is_protected");
            } else if (method.name().equalsIgnoreCase("ENCRYPTION")) {

                JsonObject jsonObject = new JsonObject(output);
                isDiskEncrytped = (boolean) jsonObject.getObject("output").getObject("result").get("encrypted");
            } else if (method.name().equalsIgnoreCase("OS_INFO")) {

                JsonObject jsonObject = new JsonObject(output);
                oSVersion = (String) jsonObject.getObject("output").getObject("result").get("os_version");
                oSName = (String) jsonObject.getObject("output").getObject("result").get("os_name");
            }
        }

        AppLogger.debugAtLevel2("WaOesisHelper", "Passcode Protected " + isPasscodeProtected + ", Encrypted " + isDiskEncrytped
                + " , OS Version " + oSVersion + " , Name " + oSName);

        // The profile is built before the raw replies are saved, using the device MAC from
        // GeneralUtils.
        buildDefaultProfile(GeneralUtils.getDeviceMac(), isDiskEncrytped, isPasscodeProtected, oSVersion, oSName, userName);

        FileUtils.writeFile(listObjects.toString(), filename);
    }


    /**
     * Stores the context for all later instance calls, then initializes the SDK session with a
     * JSON config carrying passkey_string and returns the SDK's reply unchanged.
     */
    public String initClient(Context context) {

        this.context = context;

        String data = "{\"config\":{\"passkey_string\":\"" + "YOUR_PASSKEY" + "\"}}";

        return SessionManager.getInstance().initialize(data, context);

    }

    /**
     * Null or empty input returns false and leaves the stored value alone; otherwise the value
     * under the profile key is replaced.
     */
    public boolean saveEipProfile(String profile) {

        boolean isSaved = false;

        if (!(TextUtils.isEmpty(profile))) {

            String saved_proile = context.getString(R.string.pref_eip_profile);

            preferences.put(saved_proile, profile);

            isSaved = true;
        }

        return isSaved;
    }

    /**
     * Same rule as saveEipProfile, but under the XML key that loadDefaultXml and
     * FileUtils.loadXmlProfile read.
     */
    public boolean saveEipProfileXml(String profile) {

        boolean isSaved = false;

        if (!(TextUtils.isEmpty(profile))) {

            String saved_proile = context.getString(R.string.pref_eip_profile_xml_str);

            preferences.put(saved_proile, profile);

            isSaved = true;
        }

        return isSaved;
    }

    /**
     * Returns true when either profile is null, or at the first difference in tunnel IP, version,
     * MAC, user name, OS major, model or the four mobile flags. A section present on one side only
     * counts as a change; a section missing on both sides is skipped.
     */
    public boolean hasProfileChanged(EipProfile old, EipProfile modified) {

        boolean isChanged = true;

        if (old != null && modified != null) {

            if ((old.getContext() == null) != (modified.getContext() == null))
                return isChanged;

            if (old.getContext() != null && modified.getContext() != null) {

                // String fields are compared ignoring case, so a MAC written in upper case equals
                // the same MAC in lower case.
                if (!old.getContext().getDeviceTunnelIP().equalsIgnoreCase(modified.getContext().getDeviceTunnelIP()))
                    return isChanged;

                if (!old.getContext().getVsacVersion().equalsIgnoreCase(modified.getContext().getVsacVersion()))
                    return isChanged;

                if (!old.getContext().getDeviceMac().equalsIgnoreCase(modified.getContext().getDeviceMac()))
                    return isChanged;
            }

            if ((old.getGeneralInfo() == null) != (modified.getGeneralInfo() == null))
                return isChanged;

            if (old.getGeneralInfo() != null && modified.getGeneralInfo() != null) {

                // User names are compared only when both are non-empty, so a blank name on either
                // side never counts as a change.
                if (!(TextUtils.isEmpty(old.getGeneralInfo().getUserName())) && !(TextUtils.isEmpty(modified.getGeneralInfo().getUserName())))

                    if (!old.getGeneralInfo().getUserName().equalsIgnoreCase(modified.getGeneralInfo().getUserName()))
                        return isChanged;

                if (!old.getGeneralInfo().getOsMajor().equalsIgnoreCase(modified.getGeneralInfo().getOsMajor()))
                    return isChanged;
            }

            if ((old.getMobile() == null) != (modified.getMobile() == null))
                return isChanged;

            if (old.getMobile() != null && modified.getMobile() != null) {

                // Prefixing with an empty string compares string forms, so two null models both
                // become the text null and count as equal.
                if (!("" + old.getMobile().getModel()).equalsIgnoreCase("" + modified.getMobile().getModel()))
                    return isChanged;

                // The four flags use the same string form: true against false gives the texts true
                // and false, which differ.
                if (!("" + old.getMobile().isBiometricSupport()).equalsIgnoreCase("" + modified.getMobile().isBiometricSupport()))
                    return isChanged;

                if (!("" + old.getMobile().isPasscode()).equalsIgnoreCase("" + modified.getMobile().isPasscode()))
                    return isChanged;

                if (!("" + old.getMobile().isJailBroken()).equalsIgnoreCase("" + modified.getMobile().isJailBroken()))
                    return isChanged;

                if (!("" + old.getMobile().isDiskEncrypted()).equalsIgnoreCase("" + modified.getMobile().isDiskEncrypted()))
                    return isChanged;
            }

            // Reached only when every check passed, so equal profiles return false.
            isChanged = false;
        }
        return isChanged;
    }
}
