/*
 * Each value selects one branch of the switch in KeyTaskThread.run.
 */
package berserker.android.apps.sshdroid;

/**
 * The jobs a KeyTaskThread runs on the authorized keys.
 */
enum KeyTask {
	taskEditKey, taskImportKey, taskRemoveKeys, taskClearKeys
}
