package model

/** Receives what is done to a project folder from its options menu */
interface Folder
