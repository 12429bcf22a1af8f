package ru.NorneNia.AutoStatic.App.activities;

/**
 * Фиктивная деятельность
 */

public class ActivityNull extends BaseThemedActivity {
    // В этой активити уже ничего и не надо.
}
