package com.example.lernappk.shop
