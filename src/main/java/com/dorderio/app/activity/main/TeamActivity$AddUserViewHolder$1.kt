package com.dorderio.app.activity.main
