/*
 * Hosts the settings screen and turns its callbacks into navigation. Metrics, widget settings and
 * the service center open as new activities. Only the service center is started for a result, and
 * this activity hands that result on to its own caller. Re-running onboarding resets a stored flag
 * and returns to the main activity.
 */
package com.example.clever_2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import com.example.clever_2.core.model.SettingsRepository
import com.example.clever_2.ui.theme.CleverTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class SettingsActivity : Hilt_SettingsActivity() {
    
    /**
     * Hilt fills this in during super.onCreate, so it is read only after that call, inside the
     * composition.
     */
    @Inject
    lateinit var settingsRepository: SettingsRepository
    
    /**
     * This is registered as a field initializer, so registration happens before the activity
     * starts, as the result API requires. A cancelled result, or one without data, leaves this
     * screen open.
     */
    private val serviceLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            setResult(Activity.RESULT_OK, result.data)
            finish()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        setContent {
            CleverTheme {
                SettingsScreen(
                    settingsRepository = settingsRepository,
                    onBack = { finish() },
                    onNavigateToMetrics = { category ->
                        val intent = Intent(this, MetricsActivity::class.java).apply {
                            putExtra("category", category)
                        }
                        startActivity(intent)
                    },
                    onNavigateToTagSettings = {
                        val intent = Intent(this, TagSettingsActivity::class.java)
                        startActivity(intent)
                    },
                    onNavigateToServiceCenter = {
                        val intent = Intent(this, ServiceActivity::class.java).apply {
                            // Passes on the connection flag this activity was itself started with,
                            // or false when it is absent.
                            putExtra("IS_DEVICE_CONNECTED", getIntent().getBooleanExtra("IS_DEVICE_CONNECTED", false))
                        }
                        serviceLauncher.launch(intent)
                    },
                    onReRunOnboarding = {
                        settingsRepository.setHasShownOnboarding(false)
                        val intent = Intent(this, MainActivity::class.java).apply {
                            // CLEAR_TOP with SINGLE_TOP removes the activities above an existing
                            // main activity and delivers the intent to that instance. The
                            // onboarding flag is reset before this, so the main screen sees
                            // onboarding as not shown.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra("RESTART_ONBOARDING", true)
                        }
                        startActivity(intent)
                        finish()
                    }
                )
            }
        }
    }
}
