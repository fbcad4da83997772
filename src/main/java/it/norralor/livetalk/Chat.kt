package it.norralor.livetalk

// Dimensione massima di un upload (50 MB).
const val MAX_UPLOAD = 50L * 1024 * 1024
