package com.dorderio.app.model

/** How a user who designs for clients works (user detail "company_status") */
enum class BusinessSetup { AGENCY, FREELANCER }

/** How long the business has been running (user detail "company_status") */
enum class BusinessAge { NOT_LAUNCHED, NEW, ESTABLISHED }

/** The role spinner's entries after its placeholder, in order (user detail "role") */
enum class BusinessRole { FOUNDER_CEO, MANAGER, MARKETING, DESIGNER, EMPLOYEE, OTHER }

/**
 * The company size spinner's entries after its placeholder, in order. The names carry a leading
 * "N" (a name cannot start with a digit) that is dropped when the size is sent.
 */
enum class BusinessEmployees { N1, N2_10, N11_50, N51_200, N201_1000, N1000_PLUS }

/** The services checkboxes, in the order of their views (user detail "dorderio_specific_use") */
enum class BusinessService { GRAPHIC_DESIGN, SOCIAL_MEDIA, MARKETING, PRINTING, WEB_DESIGN, OTHER_SERVICE }
