package model

/** A template as read when its JSON is not a full template: the shared part only */
typealias Template2 = entity.BaseTemplate
