/*
 * Click handler for two controls of Pagina2Activity. Action 0 opens the system chooser for an
 * image, and any other value builds a searchable multi-select dialog of program names. For the
 * dialog, ProgramAdapter gets the fixed names and a working copy of the selection, and
 * SearchQueryListener wraps that adapter for query changes. ProgramSelectionListener is attached
 * to OK with the same copy. DialogBuilder collects the custom view and button settings, and only
 * then are create and show called.
 */
package app.activation;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cylavex.tifmt.Pagina2Activity;
import com.cylavex.tifmt.R;

import java.util.ArrayList;

public final class ProgramsDialogListener implements View.OnClickListener {
    public final int action;
    public final Pagina2Activity activity;

    public ProgramsDialogListener(Pagina2Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 1 tags this chooser result when it returns to the activity's
                // onActivityResult. Another request reusing 1 there could not be told apart from
                // this one.
                activity.startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem"), 1);
                break;
            }

            default: {
                // The list shows names in this array's order. A program becomes selectable only by
                // adding it here, and names must match those stored in selectedPrograms exactly to
                // appear as chosen.
                final String[] programsList = {
                        "4t Tray Minimizer Free", "7-Zip", "ADW Cleaner", "Advanced IP Scanner",
                        "Android SDK Platform-Tools", "Android Studio", "AnyDesk", "Audacity", "AudioRelay",
                        "AutoHotkey", "Bitwarden", "BleachBit", "CCleaner", "Cheat Engine", "Crystal Disk Info", "Deskpins",
                        "Discord", "Doc Converter", "Docker Desktop", "Dropbox", "EA App", "Epic Games Launcher",
                        "Everything", "F.lux", "File", "GOG Galaxy", "GeForce Experience", "Gimp", "Git", "GlassWire",
                        "Google Chrome", "Google Drive", "Greenshot", "HD Tune", "Handbrake", "Inkscape", "KDE Connect", "Krita",
                        "LibreOffice", "Magpie", "Malwarebytes", "Mega", "Mozilla Firefox", "MySQL Oracle", "MySQL Shell", "MySQL Workbench",
                        "NTlite", "NirCMD", "NotePad++", "Notion", "OBS Studio", "OpenVPN", "Opera", "Postman", "PowerShell 7", "PowerToys",
                        "Putty", "RBtray", "ResHack", "Resource Hacker", "Revo Uninstaller", "Rockstar Games",
                        "Rufus", "ShareX", "Slack", "SmartTaskbar", "Spark", "Speedtest by Ookla", "Speedtest by Ookla CLI",
                        "Steam", "Steam Link", "SumatraPDF", "Tailscale", "TeamViewer", "Telegram", "Tray Status",
                        "TreeSize Free", "USBdeview", "UniGetUI", "Uplay Connect", "VLC", "VS Code", "VirtualBox",
                        "Voicemeeter Banana", "Wget", "Win Setup From USB", "WinDirStat", "Winbox", "Winrar",
                        "Wireshark", "icofx", "scrcpy"
                };
                ArrayList<String> selectedPrograms = activity.selectedPrograms;
                // The dialog edits a copy, so Cancel leaves activity.selectedPrograms unchanged.
                // Only the OK listener receives the edited copy.
                ArrayList<String> tempSelected = new ArrayList<>(selectedPrograms);
                DialogBuilder builder = new DialogBuilder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_programs, null);
                builder.customView = dialogView;
                SearchView searchView = dialogView.findViewById(R.id.searchPrograms);
                ListView listView = dialogView.findViewById(R.id.listPrograms);

                // The SearchView's inner text field and magnifier icon are reached by framework ID
                // name, since the widget offers no getter for them. If a lookup finds no view, the
                // null checks below simply skip that styling.
                TextView searchText = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                if (searchText != null) {
                    searchText.setTextColor(activity.getResources().getColor(R.color.cor_azul_turqueza));
                    searchText.setHintTextColor(activity.getResources().getColor(R.color.cor_cinza));
                }

                ImageView searchIcon = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
                if (searchIcon != null) {
                    searchIcon.setImageResource(R.drawable.ic_lupa);
                }
                // The adapter and the OK listener receive the same tempSelected object, so any
                // change one makes is visible to the other.
                ProgramAdapter adapter = new ProgramAdapter(activity, programsList, inflater, tempSelected);
                listView.setAdapter(adapter);

                searchView.setOnQueryTextListener(new SearchQueryListener(adapter));

                ProgramSelectionListener posListener = new ProgramSelectionListener(activity, tempSelected);
                builder.positiveText = "OK";
                builder.positiveListener = posListener;
                builder.negativeText = "Cancelar";
                // Cancel gets no listener, so nothing is written back on that path.
                builder.negativeListener = null;
                Dialog dialog = builder.create();
                // The null check only guards the background call; the dialog is still shown
                // without it.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
                }
                dialog.show();
                break;
            }
        }
    }
}
