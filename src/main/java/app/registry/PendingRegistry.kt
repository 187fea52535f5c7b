package app.registry

typealias PendingRegistry = wifi.LegacyPendingRegistry
