package com.ixmenex.common.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 앱 화면(Activity)의 공통 상위 클래스
 */
public abstract class AbstActivity extends AppCompatActivity {
}
