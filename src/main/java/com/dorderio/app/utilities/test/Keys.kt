/*
 * Declares a tree of singleton objects, one top-level object per screen, whose nesting mirrors
 * each key's dotted path. A screen holds groups by control kind (button, textField, dropDown,
 * checkBox, cell, label) or by list, and those hold one object per control. Each object passes its
 * full path to TestKey as a literal string rather than building it from the nesting, so
 * editor.button.save carries "editor.button.save" only because both were written alike. Renaming
 * or moving an object needs the same change in its string, or the name and the key stop matching.
 */
package com.dorderio.app.utilities.test

// The test keys of the screens' views, by screen: each is the content description a UI test finds a view by.
// Generated from the keys the code uses.

object audioPicker : TestKey("audioPicker") {
    /**
     * Controls sit under a kind group, so the clear button's key has three segments (screen, kind,
     * name), giving "audioPicker.button.clearSearch".
     */
    object button : TestKey("audioPicker.button") {
        object clearSearch : TestKey("audioPicker.button.clearSearch")
    }
    /**
     * A group with one member still gets its own object and key: "audioPicker.textField" exists
     * next to "audioPicker.textField.search".
     */
    object textField : TestKey("audioPicker.textField") {
        object search : TestKey("audioPicker.textField.search")
    }
}

object boardPicker : TestKey("boardPicker") {
    /**
     * Lists are leaves directly under the screen, with no kind segment, so "boardPicker.boardList"
     * has two segments.
     */
    object boardList : TestKey("boardPicker.boardList")
    object button : TestKey("boardPicker.button") {
        object confirm : TestKey("boardPicker.button.confirm")
    }
    object textField : TestKey("boardPicker.textField") {
        /**
         * Members are declared alphabetically, but the order of declarations has no effect on any
         * key.
         */
        object createNewBoard : TestKey("boardPicker.textField.createNewBoard")
        object search : TestKey("boardPicker.textField.search")
    }
}

/**
 * The brand kit has the deepest tree: a cell holds its own kind groups, so its keys reach four
 * segments.
 */
object brandKit : TestKey("brandKit") {
    object button : TestKey("brandKit.button") {
        object download : TestKey("brandKit.button.download")
        object edit : TestKey("brandKit.button.edit")
        object editName : TestKey("brandKit.button.editName")
        object remove : TestKey("brandKit.button.remove")
        object removeBackground : TestKey("brandKit.button.removeBackground")
        object view : TestKey("brandKit.button.view")
    }
    object cell : TestKey("brandKit.cell") {
        object button : TestKey("brandKit.cell.button") {
            /**
             * Traced path: brandKit, then cell, then button, then accept, giving
             * "brandKit.cell.button.accept". The options button beside it differs only in the last
             * segment.
             */
            object accept : TestKey("brandKit.cell.button.accept")
            object options : TestKey("brandKit.cell.button.options")
        }
        object textField : TestKey("brandKit.cell.textField") {
            object name : TestKey("brandKit.cell.textField.name")
        }
    }
    /**
     * Buttons that belong to one list hang under that list rather than under the screen's button
     * group, as in "brandKit.colorList.button.addPalette".
     */
    object colorList : TestKey("brandKit.colorList") {
        object button : TestKey("brandKit.colorList.button") {
            object add : TestKey("brandKit.colorList.button.add")
            object addPalette : TestKey("brandKit.colorList.button.addPalette")
            object addToPalette : TestKey("brandKit.colorList.button.addToPalette")
        }
    }
    object elementList : TestKey("brandKit.elementList")
    object fieldList : TestKey("brandKit.fieldList") {
        /**
         * This button group has no members, so its own string is the deepest key under fieldList.
         */
        object button : TestKey("brandKit.fieldList.button")
    }
    object fontList : TestKey("brandKit.fontList") {
        object button : TestKey("brandKit.fontList.button") {
            object add : TestKey("brandKit.fontList.button.add")
        }
    }
    /**
     * Like elementList, each of these three lists is a leaf: "brandKit.imageList",
     * "brandKit.logoList" and "brandKit.textList".
     */
    object imageList : TestKey("brandKit.imageList")
    object logoList : TestKey("brandKit.logoList")
    object textList : TestKey("brandKit.textList")
}

/**
 * Three buttons and a discount code field, each under its kind group, as "cardPayment.button.help"
 * shows.
 */
object cardPayment : TestKey("cardPayment") {
    object button : TestKey("cardPayment.button") {
        object applyDiscountCode : TestKey("cardPayment.button.applyDiscountCode")
        object help : TestKey("cardPayment.button.help")
        object payByCreditCard : TestKey("cardPayment.button.payByCreditCard")
    }
    object textField : TestKey("cardPayment.textField") {
        object discountCode : TestKey("cardPayment.textField.discountCode")
    }
}

object colorPicker : TestKey("colorPicker") {
    object button : TestKey("colorPicker.button") {
        object addToBrandKit : TestKey("colorPicker.button.addToBrandKit")
        object copy : TestKey("colorPicker.button.copy")
        object remove : TestKey("colorPicker.button.remove")
    }
    /**
     * Here the list itself has named children, each one segment below it:
     * "colorPicker.colorList.recent" sits next to "colorPicker.colorList.more".
     */
    object colorList : TestKey("colorPicker.colorList") {
        object inDesign : TestKey("colorPicker.colorList.inDesign")
        object more : TestKey("colorPicker.colorList.more")
        object recent : TestKey("colorPicker.colorList.recent")
    }
}

/**
 * Buttons and a leaf list share this screen: "create.button.custom" has three segments and
 * "create.templateList" has two.
 */
object create : TestKey("create") {
    object button : TestKey("create.button") {
        object addYourOwnFormat : TestKey("create.button.addYourOwnFormat")
        object custom : TestKey("create.button.custom")
        object personalized : TestKey("create.button.personalized")
        object settings : TestKey("create.button.settings")
    }
    object templateList : TestKey("create.templateList")
}

object creditPacks : TestKey("creditPacks") {
    object button : TestKey("creditPacks.button") {
        object buy : TestKey("creditPacks.button.buy")
    }
    /**
     * Drop-downs form their own kind group, "creditPacks.dropDown", which holds
     * "creditPacks.dropDown.paymentMethod".
     */
    object dropDown : TestKey("creditPacks.dropDown") {
        object paymentMethod : TestKey("creditPacks.dropDown.paymentMethod")
    }
}

/**
 * Five buttons and no other group, so every editor key below the group has three segments.
 */
object editor : TestKey("editor") {
    object button : TestKey("editor.button") {
        object discard : TestKey("editor.button.discard")
        object exit : TestKey("editor.button.exit")
        object help : TestKey("editor.button.help")
        object restore : TestKey("editor.button.restore")
        object save : TestKey("editor.button.save")
    }
}

object elementPicker : TestKey("elementPicker") {
    object dropDown : TestKey("elementPicker.dropDown") {
        object stickerCategory : TestKey("elementPicker.dropDown.stickerCategory")
    }
    object stickerList : TestKey("elementPicker.stickerList")
    object textField : TestKey("elementPicker.textField") {
        object searchStickers : TestKey("elementPicker.textField.searchStickers")
    }
}

/**
 * Four kind groups and one leaf list sit under this screen. A test picks the group first, for
 * example feedback.checkBox.includeScreenshot.
 */
object feedback : TestKey("feedback") {
    object button : TestKey("feedback.button") {
        object contact : TestKey("feedback.button.contact")
        object screenshot : TestKey("feedback.button.screenshot")
        object submit : TestKey("feedback.button.submit")
    }
    /**
     * Check boxes get their own kind segment, apart from buttons:
     * "feedback.checkBox.projectConsent".
     */
    object checkBox : TestKey("feedback.checkBox") {
        object claimAsOwnerOrRepresentative : TestKey("feedback.checkBox.claimAsOwnerOrRepresentative")
        object includeScreenshot : TestKey("feedback.checkBox.includeScreenshot")
        object projectConsent : TestKey("feedback.checkBox.projectConsent")
    }
    object dropDown : TestKey("feedback.dropDown") {
        object countryClaimedIssue : TestKey("feedback.dropDown.countryClaimedIssue")
        object typeOfIssue : TestKey("feedback.dropDown.typeOfIssue")
    }
    object featureList : TestKey("feedback.featureList")
    object textField : TestKey("feedback.textField") {
        object claimNotes : TestKey("feedback.textField.claimNotes")
        object comment : TestKey("feedback.textField.comment")
        object email : TestKey("feedback.textField.email")
    }
}

/**
 * Two buttons only. The upload key "fontPicker.button.uploadFont" shares its last segment with
 * importPdf.cell.button.uploadFont but not its path.
 */
object fontPicker : TestKey("fontPicker") {
    object button : TestKey("fontPicker.button") {
        object addGoogleFont : TestKey("fontPicker.button.addGoogleFont")
        object uploadFont : TestKey("fontPicker.button.uploadFont")
    }
}

/**
 * Three buttons and a search field, all keyed on the prefix "googleFontPicker".
 */
object googleFontPicker : TestKey("googleFontPicker") {
    object button : TestKey("googleFontPicker.button") {
        object expand : TestKey("googleFontPicker.button.expand")
        object language : TestKey("googleFontPicker.button.language")
        object use : TestKey("googleFontPicker.button.use")
    }
    object textField : TestKey("googleFontPicker.textField") {
        object search : TestKey("googleFontPicker.textField.search")
    }
}

object imagePicker : TestKey("imagePicker") {
    object button : TestKey("imagePicker.button") {
        /**
         * This nested brandKit shares its name with the top-level brandKit object. Inside this
         * group, the simple name brandKit means the nested one; elsewhere it must be written as
         * imagePicker.button.brandKit.
         */
        object brandKit : TestKey("imagePicker.button.brandKit")
        object clearSearch : TestKey("imagePicker.button.clearSearch")
        object companyAssets : TestKey("imagePicker.button.companyAssets")
        object searchSettings : TestKey("imagePicker.button.searchSettings")
        object stock : TestKey("imagePicker.button.stock")
        /**
         * The last four buttons come after stock, out of alphabetical order. Order changes no key,
         * so "imagePicker.button.gallery" is unaffected.
         */
        object gallery : TestKey("imagePicker.button.gallery")
        object facebook : TestKey("imagePicker.button.facebook")
        object previouslyUploaded : TestKey("imagePicker.button.previouslyUploaded")
        object more : TestKey("imagePicker.button.more")
    }
    /**
     * royaltyFree hangs under the image list, one segment deeper:
     * "imagePicker.imageList.royaltyFree".
     */
    object imageList : TestKey("imagePicker.imageList") {
        object royaltyFree : TestKey("imagePicker.imageList.royaltyFree")
    }
    object textField : TestKey("imagePicker.textField") {
        object search : TestKey("imagePicker.textField.search")
    }
}

object importPdf : TestKey("importPdf") {
    object button : TestKey("importPdf.button") {
        object replaceFontsForMe : TestKey("importPdf.button.replaceFontsForMe")
        object useAsIs : TestKey("importPdf.button.useAsIs")
    }
    /**
     * Per-cell buttons have four segments, as in "importPdf.cell.button.uploadFont", like the
     * brand kit cells.
     */
    object cell : TestKey("importPdf.cell") {
        object button : TestKey("importPdf.cell.button") {
            object replaceWithBrandKitFont : TestKey("importPdf.cell.button.replaceWithBrandKitFont")
            object replaceWithGoogleFont : TestKey("importPdf.cell.button.replaceWithGoogleFont")
            object uploadFont : TestKey("importPdf.cell.button.uploadFont")
        }
    }
    object checkBox : TestKey("importPdf.checkBox") {
        object confirmAllFontRights : TestKey("importPdf.checkBox.confirmAllFontRights")
        object confirmTerms : TestKey("importPdf.checkBox.confirmTerms")
    }
    /**
     * A leaf list keyed "importPdf.fontList". The cell keys above are nested under the screen, not
     * under this list.
     */
    object fontList : TestKey("importPdf.fontList")
}

/**
 * The signIn button here, "landing.button.signIn", is distinct from the top-level signIn screen
 * object and from signIn.button.signIn.
 */
object landing : TestKey("landing") {
    object button : TestKey("landing.button") {
        object continueAsGuest : TestKey("landing.button.continueAsGuest")
        object signIn : TestKey("landing.button.signIn")
        object signInFacebook : TestKey("landing.button.signInFacebook")
        object signInGoogle : TestKey("landing.button.signInGoogle")
    }
    object textField : TestKey("landing.textField") {
        object email : TestKey("landing.textField.email")
    }
}

/**
 * The header's search button and search field differ only in their kind segment:
 * "mainNavigationHeader.button.search" versus "mainNavigationHeader.textField.search".
 */
object mainNavigationHeader : TestKey("mainNavigationHeader") {
    object button : TestKey("mainNavigationHeader.button") {
        object company : TestKey("mainNavigationHeader.button.company")
        object credits : TestKey("mainNavigationHeader.button.credits")
        object hamburger : TestKey("mainNavigationHeader.button.hamburger")
        object notifications : TestKey("mainNavigationHeader.button.notifications")
        object profile : TestKey("mainNavigationHeader.button.profile")
        object search : TestKey("mainNavigationHeader.button.search")
    }
    object textField : TestKey("mainNavigationHeader.textField") {
        object search : TestKey("mainNavigationHeader.textField.search")
    }
}

/**
 * Eleven tab buttons. Five of them share names with top-level screen objects (brandKit, create,
 * importPdf, signIn, upgrade), so inside this group those simple names mean the tabs, and
 * elsewhere they mean the screens.
 */
object mainTabBar : TestKey("mainTabBar") {
    object button : TestKey("mainTabBar.button") {
        object brandKit : TestKey("mainTabBar.button.brandKit")
        object convert : TestKey("mainTabBar.button.convert")
        object create : TestKey("mainTabBar.button.create")
        object images : TestKey("mainTabBar.button.images")
        object importPdf : TestKey("mainTabBar.button.importPdf")
        object more : TestKey("mainTabBar.button.more")
        object myProjects : TestKey("mainTabBar.button.myProjects")
        object quickBooks : TestKey("mainTabBar.button.quickBooks")
        object schedulePost : TestKey("mainTabBar.button.schedulePost")
        object signIn : TestKey("mainTabBar.button.signIn")
        object upgrade : TestKey("mainTabBar.button.upgrade")
    }
}

object myFormats : TestKey("myFormats") {
    object button : TestKey("myFormats.button") {
        object create : TestKey("myFormats.button.create")
    }
    /**
     * The unit drop-down's key, "myFormats.dropDown.unit", matches the one on the resize screen
     * except for the prefix.
     */
    object dropDown : TestKey("myFormats.dropDown") {
        object selectCommonPaperSize : TestKey("myFormats.dropDown.selectCommonPaperSize")
        object unit : TestKey("myFormats.dropDown.unit")
    }
    object textField : TestKey("myFormats.textField") {
        object height : TestKey("myFormats.textField.height")
        object name : TestKey("myFormats.textField.name")
        object width : TestKey("myFormats.textField.width")
    }
}

/**
 * Four buttons, a cell with an options button ("myPosts.cell.button.options") and a leaf list,
 * "myPosts.postList".
 */
object myPosts : TestKey("myPosts") {
    object button : TestKey("myPosts.button") {
        object delete : TestKey("myPosts.button.delete")
        object schedulePost : TestKey("myPosts.button.schedulePost")
        object start : TestKey("myPosts.button.start")
        object startAFreeTrial : TestKey("myPosts.button.startAFreeTrial")
    }
    object cell : TestKey("myPosts.cell") {
        object button : TestKey("myPosts.cell.button") {
            object options : TestKey("myPosts.cell.button.options")
        }
    }
    object postList : TestKey("myPosts.postList")
}

/**
 * A single control key under its group: "popup.button.cancel".
 */
object popup : TestKey("popup") {
    object button : TestKey("popup.button") {
        object cancel : TestKey("popup.button.cancel")
    }
}

/**
 * Confirm and select-all buttons plus a leaf page list, "projectPagePicker.pageList".
 */
object projectPagePicker : TestKey("projectPagePicker") {
    object button : TestKey("projectPagePicker.button") {
        object confirm : TestKey("projectPagePicker.button.confirm")
        object selectAll : TestKey("projectPagePicker.button.selectAll")
    }
    object pageList : TestKey("projectPagePicker.pageList")
}

/**
 * Three action buttons and a name field, with no list object, unlike myPosts and viewer.
 */
object projects : TestKey("projects") {
    object button : TestKey("projects.button") {
        object delete : TestKey("projects.button.delete")
        object makePrivate : TestKey("projects.button.makePrivate")
        object mergeSelectedPdfs : TestKey("projects.button.mergeSelectedPdfs")
    }
    object textField : TestKey("projects.textField") {
        object projectName : TestKey("projects.textField.projectName")
    }
}

object resize : TestKey("resize") {
    object button : TestKey("resize.button") {
        /**
         * The button repeats its screen's name, giving "resize.button.resize". From outside it is
         * written resize.button.resize in full.
         */
        object resize : TestKey("resize.button.resize")
    }
    object dropDown : TestKey("resize.dropDown") {
        object unit : TestKey("resize.dropDown.unit")
    }
    object textField : TestKey("resize.textField") {
        object height : TestKey("resize.textField.height")
        object width : TestKey("resize.textField.width")
    }
}

/**
 * Buttons only, so all four keys start with "settings.button.".
 */
object settings : TestKey("settings") {
    object button : TestKey("settings.button") {
        object deactivate : TestKey("settings.button.deactivate")
        object deleteAccount : TestKey("settings.button.deleteAccount")
        object downgrade : TestKey("settings.button.downgrade")
        object keep : TestKey("settings.button.keep")
    }
}

object signIn : TestKey("signIn") {
    object button : TestKey("signIn.button") {
        object forgotPassword : TestKey("signIn.button.forgotPassword")
        object resetPassword : TestKey("signIn.button.resetPassword")
        /**
         * This button has the same name as its screen two levels up, giving
         * "signIn.button.signIn", which differs from "landing.button.signIn" and
         * "mainTabBar.button.signIn".
         */
        object signIn : TestKey("signIn.button.signIn")
    }
    object textField : TestKey("signIn.textField") {
        object email : TestKey("signIn.textField.email")
        object password : TestKey("signIn.textField.password")
    }
}

/**
 * Six buttons and a follow check box. The network buttons differ only in their last segment, as in
 * "socialAccounts.button.pinterest".
 */
object socialAccounts : TestKey("socialAccounts") {
    object button : TestKey("socialAccounts.button") {
        object facebook : TestKey("socialAccounts.button.facebook")
        object instagram : TestKey("socialAccounts.button.instagram")
        object linkedIn : TestKey("socialAccounts.button.linkedIn")
        object pinterest : TestKey("socialAccounts.button.pinterest")
        object signIn : TestKey("socialAccounts.button.signIn")
        object twitter : TestKey("socialAccounts.button.twitter")
    }
    object checkBox : TestKey("socialAccounts.checkBox") {
        object follow : TestKey("socialAccounts.checkBox.follow")
    }
}

object templatePicker : TestKey("templatePicker") {
    /**
     * The only label group in the tree: by their kind segment,
     * "templatePicker.label.startFromBlank" and its grid variant are labels, not buttons.
     */
    object label : TestKey("templatePicker.label") {
        object startFromBlank : TestKey("templatePicker.label.startFromBlank")
        object startFromBlankOrGrid : TestKey("templatePicker.label.startFromBlankOrGrid")
    }
}

object updateScheduledPosts : TestKey("updateScheduledPosts") {
    object button : TestKey("updateScheduledPosts.button") {
        object leaveAsIs : TestKey("updateScheduledPosts.button.leaveAsIs")
        object update : TestKey("updateScheduledPosts.button.update")
    }
    /**
     * Per-cell apply buttons sit one level deeper than the screen's own update and leave-as-is
     * buttons: "updateScheduledPosts.cell.button.apply".
     */
    object cell : TestKey("updateScheduledPosts.cell") {
        object button : TestKey("updateScheduledPosts.cell.button") {
            object apply : TestKey("updateScheduledPosts.cell.button.apply")
        }
    }
    object postComparisonList : TestKey("updateScheduledPosts.postComparisonList")
}

object upgrade : TestKey("upgrade") {
    object button : TestKey("upgrade.button") {
        object retry : TestKey("upgrade.button.retry")
        object skip : TestKey("upgrade.button.skip")
        /**
         * As in resize, the button repeats its screen's name, giving "upgrade.button.upgrade",
         * beside the monthly and yearly variants.
         */
        object upgrade : TestKey("upgrade.button.upgrade")
        object upgradeMonthly : TestKey("upgrade.button.upgradeMonthly")
        object upgradeYearly : TestKey("upgrade.button.upgradeYearly")
    }
    /**
     * The last segment matches creditPacks.dropDown.paymentMethod, and only the prefixes keep the
     * two keys apart.
     */
    object dropDown : TestKey("upgrade.dropDown") {
        object paymentMethod : TestKey("upgrade.dropDown.paymentMethod")
    }
}

/**
 * The same shape as audioPicker (a clear button and a search field), keyed with the "videoPicker"
 * prefix.
 */
object videoPicker : TestKey("videoPicker") {
    object button : TestKey("videoPicker.button") {
        object clearSearch : TestKey("videoPicker.button.clearSearch")
    }
    object textField : TestKey("videoPicker.textField") {
        object search : TestKey("videoPicker.textField.search")
    }
}

/**
 * Two buttons and a leaf page list, "viewer.pageList", shaped like projectPagePicker's list.
 */
object viewer : TestKey("viewer") {
    object button : TestKey("viewer.button") {
        object edit : TestKey("viewer.button.edit")
        object fullscreen : TestKey("viewer.button.fullscreen")
    }
    object pageList : TestKey("viewer.pageList")
}
