package fragments

/** A title (string resource) for the licence pull-out's order button when no export flow names one; 0 keeps the layout's. */
var orderButtonTitle: Long = 0L
