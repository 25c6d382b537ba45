// Small stand-in for the AutoLayout library (com.zhy.autolayout), written from the app's calls.
package com.zhy.autolayout;

import androidx.appcompat.app.AppCompatActivity;

public class AutoLayoutActivity extends AppCompatActivity {
}
