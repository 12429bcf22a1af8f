/*
 * Empty subclass of BaseEmptyActivity that adds no behaviour.
 */
package ru.NorneNia.AutoStatic.activitis;

public class ActivityNull extends BaseEmptyActivity {

}
