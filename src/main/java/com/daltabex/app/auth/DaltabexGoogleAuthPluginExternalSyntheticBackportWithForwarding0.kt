package com.daltabex.app.auth
