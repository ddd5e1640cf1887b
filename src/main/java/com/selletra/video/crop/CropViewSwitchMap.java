package com.selletra.video.crop;
