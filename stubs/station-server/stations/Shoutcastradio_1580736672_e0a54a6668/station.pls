[playlist]
NumberOfEntries=2
File1=stream1.wav
Title1=Shoutcastradio_1580736672_e0a54a6668 Stream 1
Length1=-1
File2=stream2.wav
Title2=Shoutcastradio_1580736672_e0a54a6668 Stream 2
Length2=-1
Version=2
