package core

/** Seed of the key that old app versions encrypted the stored password with (read only by the migration). */
const val secretSeed = "dorderio-legacy-password-seed"
