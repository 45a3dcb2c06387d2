package local.ipvx.android

import androidx.appcompat.app.AppCompatActivity

/** Common base of every screen of the app. */
open class BaseActivity : AppCompatActivity()
