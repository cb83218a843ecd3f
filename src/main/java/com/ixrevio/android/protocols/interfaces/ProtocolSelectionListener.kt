/*
 * Callback that receives a chosen protocol's HTML and its variable map.
 */
package com.ixrevio.android.protocols.interfaces

import java.util.HashMap

interface ProtocolSelectionListener {
    fun onSelectProtocol(protocolHTML: String, variables: HashMap<String, Any>)
}
