/*
 * Test screen for overriding the server, daemon and chat addresses and ports held by
 * ServerFactory. The fields are filled from ServerFactory, and each group gets a status label.
 * TextWatchers then keep one changed-flag per group by comparing the fields with the current
 * ServerFactory values. Apply writes only the flagged groups and ends the process. Reset drops the
 * overrides through ServerFactory.resetChanges and refills the fields. Two more buttons copy the
 * database to external storage and open the exception list screen.
 */
package ru.gs.geotasks.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.gs.geotasks.BaseServerFactory;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.rest.receive.ServerConfiguration;
import ru.gs.geotasks.temp.ExceptionInfoActivity;

public class ChangeServerActivity extends AppCompatActivity {
    private EditText serverUrl;
    private EditText serverPort;
    private TextView serverDataStatus;

    private EditText daemonUrl;
    private EditText daemonPort;
    private TextView daemonDataStatus;

    private EditText chatUrl;
    private EditText chatPort;
    private TextView chatDataStatus;

    private Button resetBtn;
    private Button applyBtn;
    private Button createBackUp;
    private Button showExcList;

    /**
     * A flag is true when its group's fields differ from ServerFactory; saveChanges writes a group
     * only if its flag is set.
     */
    private boolean serverDataChanged = false;
    private boolean daemonDataChanged = false;
    private boolean chatDataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Server addresses changing for test");
        }

        setContentView(R.layout.change_server_activity_layout);
        serverUrl = findViewById(R.id.server_url_edit_text);
        serverPort = findViewById(R.id.server_port_edit_text);
        serverDataStatus = findViewById(R.id.server_url_status);

        daemonUrl = findViewById(R.id.daemon_url_edit_text);
        daemonPort = findViewById(R.id.daemon_port_edit_text);
        daemonDataStatus = findViewById(R.id.daemon_url_status);

        chatUrl = findViewById(R.id.chat_url_edit_text);
        chatPort = findViewById(R.id.chat_port_edit_text);
        chatDataStatus = findViewById(R.id.chat_url_status);

        resetBtn = findViewById(R.id.reset_btn);
        applyBtn = findViewById(R.id.apply_btn);
        createBackUp = findViewById(R.id.create_back_up);
        showExcList = findViewById(R.id.show_exc_list);

        // The fields are filled before setUpListeners runs, so this first fill leaves every flag
        // false.
        updateTexts();

        resetBtn.setOnClickListener(v -> {
            // The flags are cleared before updateTexts, but the watchers fire during the refill.
            // Each group's port field is set after its URL field, so the port watcher runs last,
            // sees both fields fresh and ends with false.
            ServerFactory.resetChanges();
            serverDataChanged = false;
            daemonDataChanged = false;
            chatDataChanged = false;
            updateTexts();
        });

        applyBtn.setOnClickListener(v -> {
            saveChanges();
            // The process ends right after saving, so the app has to be started again to run with
            // the new addresses.
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        createBackUp.setOnClickListener(v -> {
            // Copies the database through MyApp; nothing is shown here about the outcome.
            MyApp.getInstance().copyDatabaseToExternalStorage();
        });

        showExcList.setOnClickListener(v -> {
            startActivity(new Intent(ChangeServerActivity.this, ExceptionInfoActivity.class));
        });

        setUpListeners();
    }

    private void updateTexts() {
        serverUrl.setText(ServerFactory.getServerUrl());
        serverPort.setText(ServerFactory.getServerPort());
        // Status is Hardcoded only when both server override prefs are missing or empty; any
        // stored value shows Changed.
        if(MyApp.getServerConfigPrefs().getString(BaseServerFactory.CHANGED_SERVER_URL_KEY, "").isEmpty() &&
                MyApp.getServerConfigPrefs().getString(BaseServerFactory.CHANGED_SERVER_PORT_KEY, "").isEmpty())
        {
            serverDataStatus.setText("Hardcoded");
        } else {
            serverDataStatus.setText("Changed");
        }

        daemonUrl.setText(ServerFactory.getDaemonUrl());
        // Daemon and chat ports are ints in ServerFactory, unlike the server port string, so they
        // are converted for display and parsed back in the watchers.
        daemonPort.setText(String.valueOf(ServerFactory.getDaemonPort()));

        // For the int port keys, -1 is the fallback read when no override is stored.
        if(MyApp.getServerConfigPrefs().getString(BaseServerFactory.CHANGED_DAEMON_URL_KEY, "").isEmpty() &&
                MyApp.getServerConfigPrefs().getInt(BaseServerFactory.CHANGED_DAEMON_PORT_KEY, -1) == -1)
        {
            // With no override, the label shows when ServerConfiguration last updated if that date
            // is non-zero, and Hardcoded otherwise.
            if(ServerConfiguration.Companion.getLastUpdateDate() != 0) {
                daemonDataStatus.setText("Last update date = " + DateFormatter.getFormattedDateTime(ServerConfiguration.Companion.getLastUpdateDate()));
            } else {
                daemonDataStatus.setText("Hardcoded");
            }
        } else {
            daemonDataStatus.setText("Changed");
        }

        chatUrl.setText(ServerFactory.getChatUrl());
        chatPort.setText(String.valueOf(ServerFactory.getChatPort()));

        if(MyApp.getServerConfigPrefs().getString(BaseServerFactory.CHANGED_CHAT_URL_KEY, "").isEmpty() &&
                MyApp.getServerConfigPrefs().getInt(BaseServerFactory.CHANGED_CHAT_PORT_KEY, -1) == -1)
        {
            if(ServerConfiguration.Companion.getLastUpdateDate() != 0) {
                chatDataStatus.setText("Last update date = " + DateFormatter.getFormattedDateTime(ServerConfiguration.Companion.getLastUpdateDate()));
            } else {
                chatDataStatus.setText("Hardcoded");
            }
        } else {
            chatDataStatus.setText("Changed");
        }

    }

    private void setUpListeners() {
        serverUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher checks both fields of its group, so editing the URL back to its
                // original value clears the flag only if the port also matches.
                serverDataChanged = !s.toString().equals(ServerFactory.getServerUrl())
                        || !serverPort.getText().toString().equals(ServerFactory.getServerPort());
            }
        });

        serverPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with the URL unchanged, editing the port to a new value gives true;
                // editing it back gives false.
                serverDataChanged = !s.toString().equals(ServerFactory.getServerPort())
                        || !serverUrl.getText().toString().equals(ServerFactory.getServerUrl());
            }
        });

        daemonUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty port field counts as changed. Because the isEmpty test comes first,
                // parseInt is never reached for an empty field.
                daemonDataChanged = !s.toString().equals(ServerFactory.getDaemonUrl())
                        || daemonPort.getText().toString().isEmpty()
                        || Integer.parseInt(daemonPort.getText().toString()) != ServerFactory.getDaemonPort();
            }
        });

        daemonPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the daemon URL watcher, with the port text taken from s.
                daemonDataChanged = !daemonUrl.getText().toString().equals(ServerFactory.getDaemonUrl())
                        || s.toString().isEmpty()
                        || Integer.parseInt(s.toString()) != ServerFactory.getDaemonPort();
            }
        });

        chatUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Chat follows the daemon rule: any difference in URL or port, or an empty port,
                // sets the flag.
                chatDataChanged = !s.toString().equals(ServerFactory.getChatUrl())
                        || chatPort.getText().toString().isEmpty()
                        || Integer.parseInt(chatPort.getText().toString()) != ServerFactory.getChatPort();
            }
        });

        chatPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                chatDataChanged = !chatUrl.getText().toString().equals(ServerFactory.getChatUrl())
                        || s.toString().isEmpty()
                        || Integer.parseInt(s.toString()) != ServerFactory.getChatPort();
            }
        });

    }

    /**
     * Writes only flagged groups. Within a group the URL is always written, and the port is stored
     * or, when its field is empty, has its override key removed.
     */
    private void saveChanges() {
        if(serverDataChanged) {
            if(serverPort.getText().toString().isEmpty()) {
                ServerFactory.removeKey(ServerFactory.CHANGED_SERVER_PORT_KEY);
            } else {
                ServerFactory.changeServerPort(serverPort.getText().toString());
            }
            ServerFactory.changeServerUrl(serverUrl.getText().toString());
        }
        if(daemonDataChanged) {
            if(daemonPort.getText().toString().isEmpty()) {
                ServerFactory.removeKey(ServerFactory.CHANGED_DAEMON_PORT_KEY);
            } else {
                int newDaemonPort = Integer.parseInt(daemonPort.getText().toString());
                ServerFactory.changeDaemonPort(newDaemonPort);
            }
            ServerFactory.changeDaemonUrl(daemonUrl.getText().toString());
        }
        if(chatDataChanged) {
            if(chatPort.getText().toString().isEmpty()) {
                ServerFactory.removeKey(ServerFactory.CHANGED_CHAT_PORT_KEY);
            } else {
                int newChatPort = Integer.parseInt(chatPort.getText().toString());
                ServerFactory.changeChatPort(newChatPort);
            }
            ServerFactory.changeChatUrl(chatUrl.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, closes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
