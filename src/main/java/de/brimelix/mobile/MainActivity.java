package de.brimelix.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher screen. It joins the update controller to the address field, the buttons and the
 * status line, and hands a verified update to Android's installer.
 */
public final class MainActivity extends Activity {
    private UpdateController updates;
    private EditText server;
    private Button save;
    private Button check;
    private Button download;
    private Button install;
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        server = findViewById(R.id.server);
        save = findViewById(R.id.save);
        check = findViewById(R.id.check);
        download = findViewById(R.id.download);
        install = findViewById(R.id.install);
        status = findViewById(R.id.status);
        updates = new UpdateController(this);
        updates.listen(this::show);
        server.setText(updates.server());
        save.setOnClickListener(view -> save());
        check.setOnClickListener(view -> updates.check(true));
        download.setOnClickListener(view -> updates.download());
        install.setOnClickListener(view -> install(updates.ready));
        show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller's own throttle decides whether this really asks the server.
        updates.check(false);
    }

    private void show() {
        UpdateController.Release release = updates.available;
        status.setText(release == null ? updates.status : updates.status + "\n\n" + release.notes());
        save.setEnabled(!updates.busy);
        check.setEnabled(!updates.busy);
        download.setEnabled(release != null && !updates.busy);
        install.setEnabled(updates.ready != null);
    }

    private void save() {
        try {
            updates.saveServer(server.getText().toString());
        } catch (IllegalArgumentException | IllegalStateException refused) {
            // Nothing was saved; the reason stays on the field until it is edited.
            server.setError(refused.getMessage());
        }
    }

    private void install(File apk) {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        try {
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // The write stream must be closed before the session is committed.
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                    input.transferTo(output);
                    session.fsync(output);
                }
                // Mutable, so that the installer can add its status; it comes back in onNewIntent.
                Intent answer = new Intent(this, MainActivity.class);
                session.commit(PendingIntent.getActivity(this, 0, answer,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException error) {
            status.setText("Installation fehlgeschlagen. " + error.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An app that is not the system's installer needs the user to confirm each install.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }
}
