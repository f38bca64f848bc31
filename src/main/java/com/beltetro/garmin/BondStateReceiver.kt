/*
 * Reacts to bond-state broadcasts for one device while it is bonding. Broadcasts about other
 * devices are ignored. The work for each outcome goes through module.h.post, and it always calls
 * module.unregisterBond before either opening GATT or reporting failure.
 */
package com.beltetro.garmin

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives BOND_STATE_CHANGED during createBond(). On BONDED it proceeds to GATT; on BOND_NONE it
 * reports a BOND_FAILED error.
 */
internal class BondStateReceiver(
    private val device: BluetoothDevice,
    private val module: GarminBleModule,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // A broadcast with no device extra has a null address, so it is ignored like any other
        // device.
        if (dev?.address != device.address) return
        // A missing bond-state extra defaults to BOND_NONE and counts as a failure. BOND_BONDING
        // has no branch, so intermediate broadcasts do nothing.
        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
            BluetoothDevice.BOND_BONDED -> module.h.post { module.unregisterBond(); module.openGatt(device) }
            BluetoothDevice.BOND_NONE -> module.h.post {
                module.unregisterBond()
                module.failConnect("BOND_FAILED", "Association Bluetooth refusée : sur la montre, ouvre le menu d'association du téléphone, puis réessaie.")
            }
        }
    }
}
