package com.gmail.anolivetree;

/**
 * The attach entry point: the picked images are shrunk by ShrinkActivity.
 */
public class AttachActivity extends AttachBaseActivity {
    {
        shrinkClass = ShrinkActivity.class;
    }
}
